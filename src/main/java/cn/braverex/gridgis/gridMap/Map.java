/*
 * Holds a map's state: an ordered layer array, extents, scale, units, a feature selection and the
 * display settings read from a text map file. load records the file path and hands off to
 * parseMapFile, which reads a fixed sequence of key=value lines and configures the shared
 * DataProvider with a data source and grid index files. It then builds one layer per block, each
 * with its renderer and symbols from parseSymbol, and returns the envelope written in the file.
 * fullExtent is shared: the data provider header or init sets it, and getFullExtent unions layer
 * extents into it in place. The layer methods rebuild or rewrite the layers array, and getLayers
 * hands out the live array.
 */
package cn.braverex.gridgis.gridMap;

import android.graphics.Color;

import cn.braverex.gridgis.display.FeatureRenderer;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineStyle;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.ISet;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.FeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.BufferedReader;
import cn.braverex.gridgis.util.Image;
import cn.braverex.ucmap.OpenSourceMapLayer;
import cn.braverex.ucmap.RasterLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Map implements IMap {
   private String   name;
   private float    mapScale;
   private int      mapUnits;
   private int      distanceUnits;
   private ISet     featureSelection;
   private ILayer[] layers;
   /**
    * Written by init, by parseMapFile from the provider header, and lazily by getFullExtent;
    * unions in getFullExtent accumulate into this object across calls.
    */
   private IEnvelope fullExtent;
   private float          defaultZoom;

   private int dicSizePerFile;
   private int dicIndSizePerFile;
   private float eagleZoom;
   private float eagleSizeGene;
   /**
    * Set by parseMapFile through Color.rgb, so its alpha is always fully opaque.
    */
   private int labelColor;
   /**
    * Turned on only by load(fileName, 1) and never turned off, so every later load also records
    * its first layer.
    */
   private boolean firstLayerEnabled = false;
   /**
    * Set only while firstLayerEnabled is on, to whatever layer parseMapFile builds at index 0.
    */
   private ILayer  firstLayer;
   private String iniPathName;
   @Override
   public float[] getZooms()
   {
	   // Always returns null.
	   return null;
   }
   
   @Override
public float getEagleZoom() {
	return eagleZoom;
}


@Override
public float getEagleSizeGene() {
	return eagleSizeGene;
}


@Override
public int getDicSizePerFile() {
	return dicSizePerFile;
}


@Override
public void init(IEnvelope env)
{
	// Stores a clone so the in-place unions in getFullExtent never change the caller's envelope.
	fullExtent=(IEnvelope) ((IClone)env).Clone();
}

@Override
public int getDicIndSizePerFile() {
	return dicIndSizePerFile;
}

   public final float getDefaultZoom(){
	   return defaultZoom;
   }
   public final IEnvelope getFullExtent() {
      // A null layer array gives null, and so does an empty one (the final return).
      if (layers == null) return null;
      if (fullExtent == null) {
    	 // Seeds the extent with bounds of plus and minus Double.MAX_VALUE when neither init nor
    	 // parseMapFile has set one.
    	 fullExtent = Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
      }
      int n;
      if ((n = layers.length) > 0) {
    	  for(int i=0;i<n;i++) {
    	      ILayer layer = layers[i];
    		  // Any OpenSourceMapLayer makes the whole result null, even if earlier layers were
    		  // already unioned into the field.
    		  if(layer instanceof OpenSourceMapLayer){
            	  return null;
              }
    	      // Only shapefile, fixed shapefile and raster layers contribute; FeatureLayer and
    	      // other types are skipped.
    	      if (layer instanceof ShapefileLayer) {
    	        fullExtent.union(((ShapefileLayer) layer).getFullExtent());
    	      } else if (layer instanceof FixedShapefileLayer) {
    	    	fullExtent.union(((FixedShapefileLayer) layer).getFullExtent());
    	      } else if(layer instanceof RasterLayer){
    	    	fullExtent.union(((RasterLayer)layer).getFullExtent());
		      }
    	  }
		  // Returns a copy, so callers cannot change the accumulated extent through the result.
		  return (IEnvelope) ((Envelope)fullExtent).Clone();
      }
      return null;
   }

   public final void addLayer(ILayer layer) {
      int len;
      // getLayerCount returns 0 for a null array, so this also creates the first array; the new
      // layer always goes last, on top of the copied entries.
      ILayer[] news = new ILayer[(len = getLayerCount()) + 1];
      int i;
      for (i = 0; i < len; i++) {
         news[i] = layers[i];
      }
      news[i] = layer;
      layers = null;
      layers = news;
   }
   public final void addLayers(ILayer[] layers) {
      if (this.layers == null) {
         // When no array exists yet, the caller's array reference is stored as is and is not
         // copied.
         this.layers = layers;
         return;
      }
      // Concatenates the current layers followed by the new ones.
      ILayer[] ls = new ILayer[this.layers.length + layers.length];
      System.arraycopy(this.layers, 0, ls, 0, this.layers.length);
      System.arraycopy(layers, 0, ls, this.layers.length, layers.length);
      this.layers = null;
      this.layers=ls;
   }
   public final void clearLayers() {
	   if (layers==null) {
	      return;
	  }
      // Entries are set to null but the array keeps its length, so getLayerCount still reports the
      // old count and getLayer then returns null.
      for(int i=0; i<layers.length;i++){
    	  if (layers[i]!=null) {
			layers[i]=null;
		}
      }

   }

@Override
public int getLabelColor() {
	return labelColor;
}
   public final void clearSelection() {
      // Requires a selection set to have been given; featureSelection starts as null.
      featureSelection.removeAll();
   }

   public final void deleteLayer(ILayer layer) {
      if (getLayerCount() == 0) {
         return;
      }
      // Vector.remove removes only the first element equal to the argument; the array is rebuilt
      // only when a match was found.
      Vector v = new Vector();
      for (int i = 0; i < layers.length; i++) {
         v.addElement(layers[i]);
      }
      if (v.remove(layer)) {
         layers = null;
         layers = new ILayer[v.size()];
         v.copyInto(layers);
      }
   }
   public final int getDistanceUnits() {
      return distanceUnits;
   }
   public final ISet getFeatureSelection() {
      return featureSelection;
   }
   public final ILayer getLayer(int index) {
      // No bounds check: an index outside 0..count-1 throws ArrayIndexOutOfBoundsException, and a
      // null array throws NullPointerException.
      return (layers[index]);
   }
   public final int getLayerCount() {
      if (layers == null) return 0;
      return layers.length;
   }
   public final ILayer[] getLayers() {
      // Returns the internal array, so moveLayer and clearLayers changes show through it, while
      // addLayer, addLayers and deleteLayer replace it.
      return layers;
   }

   public final float getMapScale() {
      return mapScale;
   }

   public final int getMapUnits() {
      return mapUnits;
   }
   public final String getName() {
      return name;
   }
   /**
    * Moving back puts the layer at destIndex; moving forward puts it just before the element that
    * was at destIndex, so it ends at destIndex - 1.
    */
   public final void moveLayer(ILayer layer, int destIndex) {
      if (layers == null) {
         return;
      }
      int nowIndex = -1;
      int n = layers.length;
      // Looks the layer up by reference (==), not by equals.
      for (int i = 0; i < layers.length; i++) {
         if (layers[i] == layer) {
            nowIndex = i;
            break;
         }
      }
      // A layer not in the array, or already at destIndex, leaves the order unchanged.
      if (nowIndex == -1 || nowIndex == destIndex) return;
      ILayer[] news = new ILayer[n];
      // Moving back, e.g. [A,B,C,D] with D from 3 to 1: A is kept, D goes to slot 1, B and C shift
      // up one, giving [A,D,B,C].
      if (nowIndex > destIndex) {
         int i;
         for (i = 0; i < destIndex; i++) {
            news[i] = layers[i];
         }
         news[i++] = layers[nowIndex];
         for (; i < nowIndex + 1; i++) {
            news[i] = layers[i - 1];
         }
         for (; i < n; i++) {
            news[i] = layers[i];
         }
      } else {
         // Moving forward, e.g. [A,B,C,D] with A from 0 to 3: B and C shift down, A lands in slot
         // 2 and D stays, giving [B,C,A,D]. destIndex may be at most the layer count.
         int i;
         for (i = 0; i < nowIndex; i++) {
            news[i] = layers[i];
         }
         for (; i < destIndex - 1; i++) {
            news[i] = layers[i + 1];
         }
         news[i++] = layers[nowIndex];
         for (; i < n; i++) {
            news[i] = layers[i];
         }
      }
      // Copies back into the existing array rather than replacing it, so references from getLayers
      // see the new order.
      for (int i = 0; i < n; i++) {
         layers[i] = news[i];
      }
   }

   public final void setDistanceUnits(int distanceUnits) {
      this.distanceUnits = distanceUnits;
   }

   public final void setFeatureSelection(ISet featureSelection) {
      // The old set is emptied before it is replaced, even when the same set is passed in again.
      if (this.featureSelection != null) {
         this.featureSelection.removeAll();
         this.featureSelection = null;
      }
      this.featureSelection = featureSelection;
   }
   public final void setMapScale(float mapScale) {
      this.mapScale = mapScale;
   }
   public final void setMapUnits(int mapUnits) {
      this.mapUnits = mapUnits;
   }
   

   public final void setName(String name) {
      this.name = name;
   }

   public Map(String name, ILayer[] layers, float mapScale, int distanceUnits, int mapUnits) {
      this.name = name;
      // Stores the caller's array reference directly.
      this.layers = layers;
      this.mapScale = mapScale;
      this.distanceUnits = distanceUnits;
      this.mapUnits = mapUnits;
   }

   public Map() {
   }

@Override
public byte getStartZoomIndex()
{
	return 0;
}



   public final IEnvelope load(String fileName) {
	  // The path is kept for getIniPathName; failures inside parsing surface only as a null
	  // return.
	  iniPathName = fileName;
      return parseMapFile(fileName,0);
   }

public ILayer getFirstLayer() {
	return firstLayer;
}


public String getIniPathName() {
	return iniPathName;
}


   public final IEnvelope load(String fileName,int state) {
	  iniPathName = fileName; 
      // Any state other than 1 behaves like load(fileName).
      if (state == 1) {
		firstLayerEnabled = true;
	  }
      return parseMapFile(fileName,0);
   }
   
   /**
    * Reads one symbol block. The first line picks the type, and any unrecognised header falls to
    * the fill case. Each color line has the form key=r,g,b, with an optional _alpha before the '='
    * (alpha defaults to 255). It is packed as ARGB, so for example Color_128=255,0,0 gives
    * 0x80FF0000. Returns null for an unsupported simple line style.
    */
   private static ISymbol parseSymbol(BufferedReader reader,String path) {
      String t = reader.readLine();
      int symbolType = 0;
      if(t.equalsIgnoreCase("[MarkerSymbol]")) {
         symbolType = 1;
      } else if(t.equalsIgnoreCase("[LineSymbol]")) {
         symbolType = 2;
      } else if(t.equalsIgnoreCase("[SimpleLineSymbol]")) {
         symbolType = 3;
      } else if(t.equalsIgnoreCase("[PictureMarkerSymbol]")) {
          symbolType = 4;
       }
      
      ISymbol s=null;
      switch(symbolType) {
         // Fill block: fill color line, outline width line, then outline color line; the outline
         // is a LineSymbol holding that width.
         case 0:
         { 
           	t = reader.readLine();
	      	int alpha1 = 255;
	    	int ind1;
	    	// The alpha is the text between the first '_' and the first '='.
	    	if ((ind1 = t.indexOf('_')) != -1) {
	    		alpha1 = Integer.parseInt(t.substring(ind1+1, t.indexOf('=')));
	    	}
	        int from = t.indexOf('=') + 1;
	        t = t.substring(from, t.length());
	        int end = t.length();
	        int ind = t.indexOf(',');
	        int ind2 = t.lastIndexOf(',');
	        // r, g and b come from the text before the first comma, between the first and last
	        // comma, and after the last comma.
	        int r1 = Integer.parseInt(t.substring(0, ind));
	        int g1 = Integer.parseInt(t.substring(ind+1, ind2));
	        int b1 = Integer.parseInt(t.substring(ind2+1, end));  
            t = reader.readLine();
	        float width = Float.parseFloat(t.substring(t.indexOf('=') + 1, t.length()));
            s = new FillSymbol(0, new LineSymbol(width, 0));
	        ((IFillSymbol)s).setColor((alpha1<<24)|(r1<<16)|(g1<<8)|b1);
            
            t = reader.readLine();
	        int alpha2 = 255;
	    	if ((ind1 = t.indexOf('_')) != -1) {
	    		alpha2 = Integer.parseInt(t.substring(ind1+1, t.indexOf('=')));
	    	}
	        from = t.indexOf('=') + 1;
	        t = t.substring(from, t.length());
	        end = t.length();
	        ind = t.indexOf(',');
	        ind2 = t.lastIndexOf(',');
	        int r2 = Integer.parseInt(t.substring(0, ind));
	        int g2 = Integer.parseInt(t.substring(ind+1, ind2));
	        int b2 = Integer.parseInt(t.substring(ind2+1, end)); 
	        ((IFillSymbol)s).getOutline().setColor((alpha2<<24)|(r2<<16)|(g2<<8)|b2);
	        break;
         }
         case 1:
         case 4:
         {
	        // Marker and picture marker blocks share the size, angle, color, xOffset and yOffset
	        // lines, read in that order.
	        float size = Float.parseFloat((t = reader.readLine()).substring(t.indexOf('=') + 1, t.length()));
	        float angle = Float.parseFloat((t = reader.readLine()).substring(t.indexOf('=') + 1, t.length()));
	      	int alpha1 = 255;
	      	int ind1;
	    	if ((ind1 = (t = reader.readLine()).indexOf('_')) != -1) {
	    		alpha1 = Integer.parseInt(t.substring(ind1+1, t.indexOf('=')));
	    	}
	        int from = t.indexOf('=') + 1;
	        t = t.substring(from, t.length());
	        int end = t.length();
	        int ind = t.indexOf(',');
	        int ind2 = t.lastIndexOf(',');
	        int r1 = Integer.parseInt(t.substring(0, ind));
	        int g1 = Integer.parseInt(t.substring(ind+1, ind2));
	        int b1 = Integer.parseInt(t.substring(ind2+1, end));
	        float xOffset = Float.parseFloat((t = reader.readLine()).substring(t.indexOf('=') + 1, t.length()));
	        float yOffset = Float.parseFloat((t = reader.readLine()).substring(t.indexOf('=') + 1, t.length()));
	        if(symbolType==1)
	        {
	        	s = new MarkerSymbol(size, angle, 0, xOffset, yOffset);
	        	((IMarkerSymbol)s).setColor((alpha1<<24)|(r1<<16)|(g1<<8)|b1);
	        }
	        else
	        {
		        // Picture markers read one more line, an image name resolved under the lib folder
		        // of the map file's directory; their color is set from r, g and b only, without
		        // the parsed alpha.
		        String picname = (t = reader.readLine()).substring(t.indexOf('=') + 1, t.length());
		        String fname=String.format("%slib/%s",path,picname);
		        Image bitmap=new Image(fname,-1);
		        s = new PictureMarkerSymbol(size, angle, 0, xOffset, yOffset, bitmap);
	        	((IMarkerSymbol)s).setColor(r1,g1,b1);
	        }
	        break;
         }
         case 2:
         {
	        // Line block: a width line followed by a color line.
	        float width = Float.parseFloat((t = reader.readLine()).substring(t.indexOf('=') + 1, t.length()));
	        int alpha1 = 255;
	    	int ind1;
	    	if ((ind1 = (t = reader.readLine()).indexOf('_')) != -1) {
	    		alpha1 = Integer.parseInt(t.substring(ind1+1, t.indexOf('=')));
	    	}
	        int from = t.indexOf('=') + 1;
	        t = t.substring(from, t.length());
	        int end = t.length();
	        int ind = t.indexOf(',');
	        int ind2 = t.lastIndexOf(',');
	        int r1 = Integer.parseInt(t.substring(0, ind));
	        int g1 = Integer.parseInt(t.substring(ind+1, ind2));
	        int b1 = Integer.parseInt(t.substring(ind2+1, end));
            s = new LineSymbol(width, 0);
	        ((ILineSymbol)s).setColor((alpha1<<24)|(r1<<16)|(g1<<8)|b1);
	        break;
         }
         case 3:
         {
             // Simple line block: width, first color, style name, then a second color.
             float width = Float.parseFloat((t = reader.readLine()).substring(t.indexOf('=') + 1, t.length()));
      	     int alpha1 = 255;
      	     int ind1;
      	     if ((ind1 = (t = reader.readLine()).indexOf('_')) != -1) {
      		 alpha1 = Integer.parseInt(t.substring(ind1+1, t.indexOf('=')));
      	     }
             int from = t.indexOf('=') + 1;
             t = t.substring(from, t.length());
             int end = t.length();
             int ind = t.indexOf(',');
             int ind2 = t.lastIndexOf(',');
             int r1 = Integer.parseInt(t.substring(0, ind));
             int g1 = Integer.parseInt(t.substring(ind+1, ind2));
             int b1 = Integer.parseInt(t.substring(ind2+1, end));
             t = reader.readLine();
             byte style = 0;
             t= t.substring(t.indexOf('=') + 1, t.length());
             // line style codes 0..6
             if (t.equalsIgnoreCase("Road")) {
               style = SimpleLineStyle.Road;
            }else if(t.equalsIgnoreCase("Railway")) {
                style = SimpleLineStyle.Railway;
            }else if (t.equalsIgnoreCase("DashDot")) {
               style = SimpleLineStyle.DashDot;
            }else if (t.equalsIgnoreCase("Dash")) {
               style = SimpleLineStyle.Dash;
            }else if (t.equalsIgnoreCase("CarStorageBracket")) {
               style = SimpleLineStyle.CarStorageBracket;
            }else if (t.equalsIgnoreCase("TrafficBarrier")) {
              style = SimpleLineStyle.TrafficBarrier;
            }else if (t.equalsIgnoreCase("FloodControlWall")) {
              style = SimpleLineStyle.FloodControlWall;
            }else {
            	System.out.println("不支持的SimpleLineStyle");
              // the second color line is read too, so the lines after the block stay in step
              reader.readLine();
              return null;
            }
            // setColor2 below takes the block's last line; the style name's case is ignored.
            s = new SimpleLineSymbol(width, 0,style, 0);
            ((ILineSymbol)s).setColor((alpha1<<24)|(r1<<16)|(g1<<8)|b1);
            alpha1 = 255;
	    	if ((ind1 = (t = reader.readLine()).indexOf('_')) != -1) {
	    		alpha1 = Integer.parseInt(t.substring(ind1+1, t.indexOf('=')));
	    	}
	        from = t.indexOf('=') + 1;
	        t = t.substring(from, t.length());
	        end = t.length();
	        ind = t.indexOf(',');
	        ind2 = t.lastIndexOf(',');
	        int r2 = Integer.parseInt(t.substring(0, ind));
	        int g2 = Integer.parseInt(t.substring(ind+1, ind2));
	        int b2 = Integer.parseInt(t.substring(ind2+1, end));
            ((ISimpleLineSymbol)s).setColor2((alpha1<<24)|(r2<<16)|(g2<<8)|b2);
            break;
         }
      }
      // s stays null only through the unsupported style return above; every other path assigns it.
      return s;
    }

   /**
    * Reads the map file line by line in a fixed order, with no checks on the keys. Any missing
    * line or bad number throws and is caught, giving null, and fields set before the failure keep
    * their new values. The type argument does not affect parsing.
    */
   private final IEnvelope parseMapFile(String fileName, int type) {
      try {
	    File file;
	    if (!(file = new File(fileName)).exists()) {
	       return null;
	    }
	    // Everything up to and including the last '/' becomes the base for relative paths; with no
	    // '/', dir is empty and paths resolve against the working directory.
	    String dir = fileName.substring(0, fileName.lastIndexOf('/') + 1);
	    FileInputStream fi = new FileInputStream(file); 
	    InputStreamReader ir = new InputStreamReader(fi);
	    // The reader is sized by the file length, cast to int.
	    cn.braverex.gridgis.util.BufferedReader br = new cn.braverex.gridgis.util.BufferedReader(ir, (int) file.length());
	    // The first line is skipped unread.
	    br.readLine();
	    // Label color line: r,g,b after the first '='.
	    String t = br.readLine();
	    int ind1 = t.indexOf('=');
	    t = t.substring(ind1 + 1, t.length());
	    int end = t.length();
	    ind1 = t.indexOf(',');
        int ind2 = t.lastIndexOf(',');
        int rr = Integer.parseInt(t.substring(0, ind1));
        int g = Integer.parseInt(t.substring(ind1+1, ind2));
        int b = Integer.parseInt(t.substring(ind2+1, end));
        labelColor = Color.rgb(rr,g,b);
	    t = br.readLine();
	    // From here to dicIndSizePerFile, each value is the text after the line's last '='.
	    eagleZoom = Float.parseFloat(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    t = br.readLine();
	    eagleSizeGene= Float.parseFloat(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    t = br.readLine();
	    defaultZoom = Float.parseFloat(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    t = br.readLine();
	    int dataProviderType = Integer.parseInt(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    t = br.readLine();
	    dicSizePerFile = Integer.parseInt(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    t = br.readLine();
	    dicIndSizePerFile = Integer.parseInt(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    // Configures the shared provider returned by DataProvider.getDataProvider rather than a
	    // new instance.
	    IDataProvider dataProvider = DataProvider.getDataProvider();
	    t = br.readLine();
	    // Data source path, relative to the map file's directory.
	    dataProvider.setDataSource(dir + t.substring(t.indexOf('=') + 1, t.length()), dataProviderType);
	    t = br.readLine();
	    // Grid count N, followed by N lines of the form key=min;max;path, where the path is
	    // relative to dir.
	    float[] gridMin = new float[Integer.parseInt(t.substring(t.lastIndexOf('=') + 1, t.length()))];
	    float[] gridMax = new float[gridMin.length];
	    String[] gridPaths = new String[gridMin.length];
	    for (int i = 0; i < gridMin.length; i++) {
		    t = br.readLine();
	        int ind = (t = t.substring(t.indexOf('=') + 1, t.length())).indexOf(';');
	        int ind3 = t.lastIndexOf(';');
	        gridMin[i] = Float.parseFloat(t.substring(0, ind));
	        gridMax[i] = Float.parseFloat(t.substring(ind + 1, ind3));
	        gridPaths[i] = dir + t.substring(ind3 + 1, t.length());
	    }
	    dataProvider.setGridIndexs(gridPaths, gridMin, gridMax);
	    DataProvider.FileHeader header=null;
	    // The provider is initialised and its header read only when N > 0; header then supplies
	    // fullExtent, name and distanceUnits. With N = 0, header stays null.
	    if(gridMin.length>0) {
	    	if(!dataProvider.init()) {
	    		return null;
	    	}
	    	header=dataProvider.getFileHeader();
	        this.fullExtent = header.fullExtent;
	        this.name = header.mapName;
	        this.distanceUnits = header.distanceUnit;
	    }
	    // The next four lines are xMin, yMin, xMax and yMax; this envelope is what the method
	    // returns.
	    IEnvelope envelope = new Envelope();
	    float xMin = Float.parseFloat((t = br.readLine()).substring(t.indexOf('=') + 1, t.length()));
	    float yMin = Float.parseFloat((t = br.readLine()).substring(t.indexOf('=') + 1, t.length()));
	    float xMax = Float.parseFloat((t = br.readLine()).substring(t.indexOf('=') + 1, t.length()));
	    float yMax = Float.parseFloat((t = br.readLine()).substring(t.indexOf('=') + 1, t.length()));
	    envelope.setXMin(xMin);
	    envelope.setYMin(yMin);
	    envelope.setXMax(xMax);
	    envelope.setYMax(yMax);
	    t = br.readLine();
	    int layerCount = Integer.parseInt(t.substring(t.lastIndexOf('=') + 1, t.length()));
	    // The array is replaced before the blocks are parsed, so a failure partway leaves later
	    // slots null.
	    layers = new cn.braverex.gridgis.mapLayer.ILayer[layerCount];
	    for (int i = 0; i < layerCount; i++) {
	    	t = br.readLine();
	    	
	    	    // A raster block holds only a name line; the raster is read from dir plus that
	    	    // name.
	    	    if (t.startsWith("[RasterLayer]")) {
	    		t = br.readLine();
	    		String rasterName = t.substring(t.lastIndexOf('=') + 1, t.length());
	    		layers[i] = new RasterLayer(dir + rasterName, rasterName, 100000.0F, 0.0F, true, true);
	                
	    		if (i == 0 && firstLayerEnabled) {
	    			firstLayer = this.layers[i];
	    		} 
	    		continue;
	    		}

	    	    // Anything other than the two shapefile headers becomes a type-0 feature layer.
	    	    byte lyrType = 0;
	    	    float minScale = 0,maxScale=0;
			    if (t.startsWith("[ShapefileLayer]")) {
			      lyrType = 1;
			    } else if (t.startsWith("[FixedShapefileLayer]")) {
			      lyrType = 3;
			    } 
			        // Only shapefile blocks carry scale lines, with minScale first, then maxScale.
			        if (lyrType == 1 || lyrType == 3) {		
		                minScale = Float.parseFloat((t = br.readLine()).substring(t.lastIndexOf('=') + 1, t.length()));
		                maxScale = Float.parseFloat((t = br.readLine()).substring(t.lastIndexOf('=') + 1, t.length()));
			        }
			        // Flag lines count as true only when their last character is '1'.
			        boolean valid = (t = br.readLine()).charAt(t.length() - 1) == '1';
			        boolean visible = (t = br.readLine()).charAt(t.length() - 1) == '1';
			        String strShapefileName = (t = br.readLine()).substring(t.indexOf('=') + 1, t.length());
			        boolean selectable = (t = br.readLine()).charAt(t.length() - 1) == '1';
			        boolean scaleSymbols = (t = br.readLine()).charAt(t.length() - 1) == '1';
			        t = br.readLine();
			        // A line that names neither renderer gives no renderer; that line is still
			        // consumed, and no symbol lines follow it.
			        byte rndr = 0;
					if (t.equalsIgnoreCase("[SimpleRenderer]")) {
				        rndr = 1;
				    } 
				    if (t.equalsIgnoreCase("[UniqueValueRenderer]")) {
				      rndr = 2;
				    } 
						  FeatureRenderer r = null;
				      switch (rndr) {
				         case 0:
				            break;
				         case 1:
				            r = new SimpleRenderer("","", parseSymbol(br,dir));
				            break;
				         case 2:
				        	 // Unique value block: a value count, a field index, then for each
				        	 // value a value line followed by its symbol block.
				        	 int valCount = Integer.parseInt((t = br.readLine()).substring(t.lastIndexOf('=') + 1, t.length()));
				            int fieldIndex = Integer.parseInt((t = br.readLine()).substring(t.lastIndexOf('=') + 1, t.length()));
				            r = new UniqueValueRenderer(null,null);
				            ((UniqueValueRenderer)r).setFieldIndex(fieldIndex);
				            for(int k = 0; k < valCount;k++) {
					              String value = (t = br.readLine()).substring(t.lastIndexOf('=') + 1, t.length());
					              ISymbol symbol = parseSymbol(br,dir);
					              ((UniqueValueRenderer)r).setSymbol(value, symbol);
				            }
				            break;
				         default:
				                        
					     break;
					}
				    		
                     switch(lyrType)
					{
					    case 0:
					    default:				        
				    	   // Feature layers take their name, fields and geometry type from
				    	   // header.layers[i], so they need N > 0 and a header layer at the same
				    	   // index as the block; otherwise the exception ends the load with null.
				    	   String fields[] = new String[header.layers[i].fields.length];
				    	   for(int k=0; k<fields.length;k++) {
				    	       fields[k] = header.layers[i].fields[k].name;
				    	   }
				    	   FeatureClass fc = new FeatureClass(fields, header.layers[i].type);
				    	   this.layers[i] = new FeatureLayer((short) i, header.layers[i].name, 1000000, 0,valid,visible,strShapefileName, selectable ,scaleSymbols,fc, r);								 
		                    break;
				            
						case 1:
							   // The constructors take maxScale before minScale, the reverse of
							   // the order in the file.
							   this.layers[i] = new ShapefileLayer((short) i,strShapefileName, maxScale, minScale, valid,visible, r);
							   break;
						case 3:
							   this.layers[i] = new FixedShapefileLayer((short) i,strShapefileName, maxScale, minScale, valid,visible, r);
							   break;
					}
					
			        // Only the block at index 0 can become firstLayer.
			        if (i == 0 &&firstLayerEnabled) {
				          this.firstLayer = this.layers[i];
			        } 
			        // The renderer is linked back to its layer through an IShapefileLayer cast.
			        if(r instanceof UniqueValueRenderer) 
			      	   ((UniqueValueRenderer)r).setLayer((IShapefileLayer) this.layers[i]);

	    }
        // The streams are closed only after every block has been read.
        br.close();
        ir.close();
        fi.close();
        // When the envelope's centre lies within -180..180 by -90..90, both distanceUnits and
        // mapUnits are set to 1, overriding the header value. A centre of (116.4, 39.9) triggers
        // this, while (500000, 3000000) does not.
        double xMean = (envelope.getXMin() + envelope.getXMax()) / 2.0D;
        double yMean = (envelope.getYMin() + envelope.getYMax()) / 2.0D;
        if ((-180.0D <= xMean) && (xMean <= 180.0D) && (-90.0D <= yMean) && (yMean <= 90.0D)) {
          this.distanceUnits = 1;
          this.mapUnits = 1;
        }
        return envelope;
      } catch (Exception ex) {
         // Any failure, including a missing line (null) or a bad number, is printed and reported
         // as a null envelope.
         ex.printStackTrace();
        return null;
      }
   }
}
