/*
 * Edit tool contract: confirm, cancel, undo and redo, submit, and a change listener.
 */
package cn.braverex.gridgis.shapefile;

/**
 * 矢量数据设计器
 */
public interface IEditTool {
	void confirm();
	void cancel();
	
	boolean undo();
	boolean redo();
	
	void submit();
	
	void setListener(IEditListener value);
}
