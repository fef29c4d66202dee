/*
 * Reads a map configuration XML file and sets up a MapControl from it: the root element's
 * maxExtent initialises the map, and each layer element becomes a WMSLayer or an
 * OpenSourceMapLayer. Zoom levels go to the display transformation. An optional LocalMap element
 * loads a local map and puts the layer into slot 0 of the map's layers; otherwise all built layers
 * are added at the end. The optional center and zoom attributes are applied last. The static
 * XMLPathName and layerVersion are shared by every call, and layer values are read by fixed
 * element position, so element order in the XML matters.
 */
package cn.braverex.ucmap;

import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.ILayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MapLoader
{
  /**
   * Holds the path given to the latest loadMapXML call; it is set before parsing, so it keeps that
   * path even when the load returns false.
   */
  public static String XMLPathName = null;
  /** Setting: the vendor register page whose answer (host:port) replaces [IP] in WMSWithDynamicIP urls. */
  public static String registerUrl = "http://www.mapvendor.example/register.html";
  static native float[] initLayer(MapControl control, float minX, float minY, float maxX, float maxY, float[] zooms, int width, int height, int level, float scale, byte mode, byte[] data, String path, TelephonyManager telephonyManager, String id);

  /**
   * Passed as the version argument to every layer init call in this class and never changed here.
   */
  private static int layerVersion = 1;

  /**
   * Loads with no cache path, cache option 0, zoom rate 1 and offline mode off.
   */
  public static final boolean loadMapXML(MapControl mapControl, String xmlPath)
  {
    return loadMapXML(mapControl, xmlPath, null, 0, 1.0F, false);
  }

  /**
   * Returns false when parsing fails, a required root attribute is missing or malformed, the
   * register page reports no content length, a local map fails to load or a layer init fails;
   * otherwise true. Number and structure errors in layer elements are not caught here and
   * propagate as runtime exceptions. Map control changes made before a false return stay in
   * effect.
   */
  public static final boolean loadMapXML(MapControl mapControl, String xmlPath, String cachePath, int cacheOption, float zoomRate, boolean offlineMode)
  {
    XMLPathName = xmlPath;
    Document document = null;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new File(xmlPath));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    Element root = document.getDocumentElement();
    // With no root element the map control is left untouched and the call still counts as a
    // success.
    if (root == null)
      return true;
    Node maxExtentNode = root.getAttributeNode("maxExtent");
    if (maxExtentNode == null)
      return false;
    // maxExtent must hold exactly four comma-separated numbers in minX,minY,maxX,maxY order, for
    // example "0,0,100,50".
    String[] parts = maxExtentNode.getNodeValue().split(",");
    if (parts.length != 4)
      return false;
    IEnvelope maxExtent = Envelope.createEnvelope(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
    // Kept apart from the envelope handed to initMap; this copy is the extent given to
    // WMSWithCache and WMTS layers.
    IEnvelope fullExtent = (IEnvelope)((IClone)maxExtent).Clone();
    mapControl.initMap(maxExtent);
    parts[0] = null; parts[1] = null; parts[2] = null; parts[3] = null;
    Node layerCountNode = root.getAttributeNode("numberOfLayers");
    if (layerCountNode == null)
      return false;
    // The loop reads exactly this many layer elements in document order, and the layers array has
    // one slot per layer; a type matching no branch leaves its slot null.
    int layerCount = Integer.parseInt(layerCountNode.getNodeValue());
    Node centerNode = root.getAttributeNode("center");
    Point center = null;
    if (centerNode != null) {
      String[] coords = centerNode.getNodeValue().split(",");
      // center needs at least two comma-separated values; it is used after all layers are built,
      // and an OpenSourceMap layer first converts it from lon/lat.
      center = new Point(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));
      coords[0] = null; coords[1] = null;
    }
    Node zoomNode = root.getAttributeNode("zoom");
    // -1 means the zoom attribute is absent and is checked for after the loop.
    float zoom = -1.0F;
    if (zoomNode != null)
      zoom = Float.parseFloat(zoomNode.getNodeValue());
    // Shared across loop iterations: once any layer loads a local map, each later WMS-type or
    // OpenSourceMap layer also takes slot 0, and the final addLayers is skipped.
    boolean localMapLoaded = false;
    ILayer[] layers = new ILayer[layerCount];
    Node layerNode = XmlNodes.firstChildElement(root);
    for (int j = 0; j < layerCount; j++) {
      Node typeNode = XmlNodes.firstChildElement(layerNode);
      // The layer type is the text of the layer element's first child element, compared without
      // regard to case.
      String layerType = typeNode.getFirstChild().getNodeValue();
      // WMTS and WMSWithCache use the else branch below, WMSWithDynamicIP is handled inside this
      // branch, and OpenSourceMap passes through both and is handled by the separate check further
      // down.
      if ((!layerType.equalsIgnoreCase("WMTS")) && 
          (!layerType.equalsIgnoreCase("WMSWithCache"))) {

        if (layerType.equalsIgnoreCase("WMSWithDynamicIP")) {

          // fetch the current server address, it replaces [IP] in the service urls
          String serverIp = "";
          // Any exception from the request is only printed, so serverIp keeps its initial value
          // and the layer is still built.
          try {
            URL url = new URL(registerUrl);
            // This is a static setting, so it affects every HttpURLConnection in the process, not
            // only this one.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.addRequestProperty("Accept", "*/*");
            connection.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE)");
            connection.connect();
            // The thrown IOException is caught just below, so a non-200 status does not stop the
            // load.
            if (connection.getResponseCode() != 200)
              throw new IOException("Response code not ok");
            InputStream inputStream = connection.getInputStream();
            int contentLength = connection.getContentLength();
            // A missing Content-Length header gives -1 here, which ends the whole load with false
            // rather than skipping the address.
            if (contentLength <= 0)
              return false;
            byte[] buffer = new byte[contentLength];
            // the body may come in several pieces
            new DataInputStream(inputStream).readFully(buffer);
            // The response bytes are decoded with the platform default charset.
            serverIp = new String(buffer);
            inputStream.close();
            connection.disconnect();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          // Elements after the type are read in fixed order: name, service URL, query URL, query
          // layers, query fields, extent, zooms, format, SRS, tile width and tile height.
          Node node = XmlNodes.nextSiblingElement(typeNode);
          String layerName = node.getFirstChild().getNodeValue();
          node = XmlNodes.nextSiblingElement(node);
          // Every "[IP]" in the service and query URLs is replaced with the fetched text as
          // returned, with no trimming.
          String serviceUrl = node.getFirstChild().getNodeValue().replace("[IP]", serverIp);
          node = XmlNodes.nextSiblingElement(node);
          String queryUrl = node.getFirstChild().getNodeValue().replace("[IP]", serverIp);
          node = XmlNodes.nextSiblingElement(node);
          String queryLayers = node.getFirstChild().getNodeValue();
          node = XmlNodes.nextSiblingElement(node);
          String queryFields = node.getFirstChild().getNodeValue();
          node = XmlNodes.nextSiblingElement(node);
          parts = node.getFirstChild().getNodeValue().split(",");
          // Unlike the other WMS types, this layer is initialised with its own extent element
          // rather than the root maxExtent.
          IEnvelope layerExtent = Envelope.createEnvelope(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
          parts[0] = null; parts[1] = null; parts[2] = null; parts[3] = null;
          node = XmlNodes.nextSiblingElement(node);
          parts = node.getFirstChild().getNodeValue().split(",");
          float[] zooms = new float[parts.length];
          // a negative value marks the initial zoom level
          int zoomIndex = 0;
          for (int n = 0; n < zooms.length; n++)
          {
            zooms[n] = Float.parseFloat(parts[n]);
            if (zooms[n] < 0.0F)
            {
              zoomIndex = n;
              zooms[n] = (-zooms[n]);
            }
            parts[n] = null;
          }
          // The display transformation gets its own array, separate from the one passed to the
          // layer's init.
          float[] zoomsCopy = new float[zooms.length];
          System.arraycopy(zooms, 0, zoomsCopy, 0, zooms.length);
          // Each layer overwrites the zooms set by earlier layers, so the last layer processed
          // decides the zoom levels; the index is narrowed to a byte.
          mapControl.getDisplay().getDisplayTransformation().setZooms(zoomsCopy, (byte)zoomIndex);
          node = XmlNodes.nextSiblingElement(node);
          String format = node.getFirstChild().getNodeValue();
          node = XmlNodes.nextSiblingElement(node);
          String srs = node.getFirstChild().getNodeValue();
          node = XmlNodes.nextSiblingElement(node);
          short tileWidth = Short.parseShort(node.getFirstChild().getNodeValue());
          node = XmlNodes.nextSiblingElement(node);
          short tileHeight = Short.parseShort(node.getFirstChild().getNodeValue());
          layers[j] = new WMSLayer(layerName, 0.0F, 1000.0F, true, true);
          WMSLayer dynamicLayer = (WMSLayer)layers[j];
          // A failed init aborts the whole load with false.
          if (dynamicLayer.init(layerVersion, serviceUrl, layerExtent, zooms, zooms.length, format, srs, tileWidth, tileHeight)) {
          } else {
            return false;
          }
          dynamicLayer.setQueryUrl(queryUrl);
          dynamicLayer.setQueryParams(queryLayers, queryFields);
          dynamicLayer.mapControl = mapControl;
          // Raw siblings are used here, so a text node between elements, such as whitespace, is
          // checked instead and matches none of the names.
          node = node.getNextSibling();
          if (node != null)
          {
            if (node.getNodeName().equalsIgnoreCase("AxisOrderWFS11"))
            {
              // Any value containing "latlong" as a substring enables lat/long axis order.
              if (node.getFirstChild().getNodeValue().indexOf("latlong") != -1)
                dynamicLayer.latLongAxisOrder = true;
            }
            else if (node.getNodeName().equalsIgnoreCase("IDField"))
            {
              // The IDField text is read but not used; the element's presence alone turns the id
              // field on.
              node.getFirstChild().getNodeValue();
              dynamicLayer.useIdField();
            }
            // Up to two optional elements are checked, in either order; anything after them is
            // ignored.
            node = node.getNextSibling();
            if (node != null)
            {
              if (node.getNodeName().equalsIgnoreCase("AxisOrderWFS11"))
              {
                if (node.getFirstChild().getNodeValue().indexOf("latlong") != -1)
                  dynamicLayer.latLongAxisOrder = true;
              }
              else if (node.getNodeName().equalsIgnoreCase("IDField"))
              {
                node.getFirstChild().getNodeValue();
                dynamicLayer.useIdField();
              }
            }
          }
        }

      }
      else {
        // Reads, in order: name, service URL, query URL, query layers, query fields, extent,
        // zooms, then for WMTS only tile matrix ids and tile matrix set, then format, SRS, tile
        // width and tile height.
        Node node = XmlNodes.nextSiblingElement(typeNode);
        String layerName = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        String serviceUrl = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        String queryUrl = null;
        // An empty element has no child node, so the query value stays null instead of failing.
        if (node.getFirstChild() != null)
          queryUrl = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        String queryLayers = null;
        if (node.getFirstChild() != null)
          queryLayers = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        String queryFields = null;
        if (node.getFirstChild() != null)
          queryFields = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        // This layer extent is only passed to initWmts; WMSWithCache layers use the root maxExtent
        // copy.
        String[] extentParts = node.getFirstChild().getNodeValue().split(",");
        IEnvelope layerExtent = Envelope.createEnvelope(Float.parseFloat(extentParts[0]), Float.parseFloat(extentParts[1]), Float.parseFloat(extentParts[2]), Float.parseFloat(extentParts[3]));
        extentParts[0] = null; extentParts[1] = null; extentParts[2] = null; extentParts[3] = null;
        node = XmlNodes.nextSiblingElement(node);
        String[] zoomParts = node.getFirstChild().getNodeValue().split(",");
        float[] zooms = new float[zoomParts.length];
        // a negative value marks the initial zoom level
        int zoomIndex = 0;
        for (int n = 0; n < zooms.length; n++)
        {
          zooms[n] = Float.parseFloat(zoomParts[n]);
          if (zooms[n] < 0.0F)
          {
            zoomIndex = n;
            zooms[n] = (-zooms[n]);
          }
          zoomParts[n] = null;
        }
        float[] zoomsCopy = new float[zooms.length];
        System.arraycopy(zooms, 0, zoomsCopy, 0, zooms.length);
        mapControl.getDisplay().getDisplayTransformation().setZooms(zoomsCopy, (byte)zoomIndex);
        String[] tileMatrixIds = null;
        String tileMatrixSet = null;
        if (layerType.equalsIgnoreCase("WMTS")) {
          node = XmlNodes.nextSiblingElement(node);
          // Tile matrix ids are a comma-separated list, kept as strings.
          tileMatrixIds = node.getFirstChild().getNodeValue().split(",");
          node = XmlNodes.nextSiblingElement(node);
          tileMatrixSet = node.getFirstChild().getNodeValue();
        }
        node = XmlNodes.nextSiblingElement(node);
        String format = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        String srs = node.getFirstChild().getNodeValue();
        node = XmlNodes.nextSiblingElement(node);
        short tileWidth = Short.parseShort(node.getFirstChild().getNodeValue());
        node = XmlNodes.nextSiblingElement(node);
        short tileHeight = Short.parseShort(node.getFirstChild().getNodeValue());
        layers[j] = new WMSLayer(layerName, 0.0F, 1000.0F, true, true);
        WMSLayer wmsLayer = (WMSLayer)layers[j];
        // WMSWithCache goes through init, WMTS goes through initWmts with the extra tile matrix
        // values and the layer extent.
        if (!layerType.equalsIgnoreCase("WMTS")) {
          if (wmsLayer.init(layerVersion, serviceUrl, fullExtent, zooms, zooms.length, format, srs, tileWidth, tileHeight)) {
          } else {
            return false;
          }
        } else if (wmsLayer.initWmts(layerVersion, serviceUrl, fullExtent, zooms, zooms.length, format, srs, tileWidth, tileHeight, tileMatrixIds, tileMatrixSet, layerExtent)) {
        } else {
          return false;
        }
        wmsLayer.setQueryUrl(queryUrl);
        wmsLayer.setQueryParams(queryLayers, queryFields);
        wmsLayer.mapControl = mapControl;
        node = node.getNextSibling();
        if (node != null)
        {
          if (node.getNodeName().equalsIgnoreCase("AxisOrderWFS11"))
          {
            if (node.getFirstChild().getNodeValue().indexOf("latlong") != -1)
              wmsLayer.latLongAxisOrder = true;
          }
          else if (node.getNodeName().equalsIgnoreCase("IDField"))
          {
            node.getFirstChild().getNodeValue();
            wmsLayer.useIdField();
          }
          else if (node.getNodeName().equalsIgnoreCase("LocalMap"))
          {
            // A LocalMap element turns smooth mode off, loads the given map file and takes its
            // label color for the display; a null result from load aborts with false.
            mapControl.smoothMode = false;
            String localMapPath = node.getFirstChild().getNodeValue();
            if (mapControl.getMap().load(localMapPath, 1) == null)
              return false;
            mapControl.getDisplay().setLabelColor(mapControl.getMap().getLabelColor());
            localMapLoaded = true;
          }

          node = node.getNextSibling();
          if (node != null)
          {
            if (node.getNodeName().equalsIgnoreCase("AxisOrderWFS11"))
            {
              if (node.getFirstChild().getNodeValue().indexOf("latlong") != -1)
                wmsLayer.latLongAxisOrder = true;
            }
            else if (node.getNodeName().equalsIgnoreCase("IDField"))
            {
              node.getFirstChild().getNodeValue();
              wmsLayer.useIdField();
            }
            else if (node.getNodeName().equalsIgnoreCase("LocalMap"))
            {
              mapControl.smoothMode = false;
              String localMapPath = node.getFirstChild().getNodeValue();
              if (mapControl.getMap().load(localMapPath, 1) == null)
                return false;
              mapControl.getDisplay().setLabelColor(mapControl.getMap().getLabelColor());
              localMapLoaded = true;
            }
          }
        }
        // The flag may also come from an earlier layer; in both cases this layer replaces slot 0
        // of the map's layer array instead of being appended later.
        if (localMapLoaded)
        {
          if (mapControl.getMap().getLayers()[0] != null)
            mapControl.getMap().getLayers()[0] = null;
          mapControl.getMap().getLayers()[0] = layers[j];
          mapControl.getRefreshManager().endLayerId = 0;
          wmsLayer.localMapMode = true;
        }
      }

      // Checked separately from the branches above. Elements after the type are: start zoom index,
      // map mode, any number of MapType elements, then an optional LocalMap.
      if (layerType.equalsIgnoreCase("OpenSourceMap"))
      {
        Node node = XmlNodes.nextSiblingElement(typeNode);
        int startZoom = Integer.parseInt(node.getFirstChild().getNodeValue());
        node = XmlNodes.nextSiblingElement(node);
        int mapMode = Integer.parseInt(node.getFirstChild().getNodeValue());
        node = XmlNodes.nextSiblingElement(node);
        Vector mapTypes = new Vector();
        layers[j] = new OpenSourceMapLayer("Google图层", 1000000.0F, 0.0F, true, true);
        OpenSourceMapLayer openSourceLayer = (OpenSourceMapLayer)layers[j];
        while ((node != null) && (node.getNodeName().equalsIgnoreCase("MapType")))
        {
          // MapType is an inner class, so each entry is created against this layer instance.
          OpenSourceMapLayer.MapType mapType = openSourceLayer.new MapType();
          Node typeValueNode = XmlNodes.firstChildElement(node);
          String typeName = typeValueNode.getFirstChild().getNodeValue();
          // A type name other than GOOGLE or BING leaves the entry's type at its default.
          if (typeName.equalsIgnoreCase("GOOGLE"))
            mapType.type = OpenSourceMapLayer.OpenSourceMapType.GOOGLE;
          else if (typeName.equalsIgnoreCase("BING"))
            mapType.type = OpenSourceMapLayer.OpenSourceMapType.BING;
          Node versionNode = XmlNodes.nextSiblingElement(typeValueNode);
          // Each of the three version elements may be empty, leaving that version unset.
          if (versionNode.getFirstChild() != null)
            mapType.version1 = versionNode.getFirstChild().getNodeValue();
          versionNode = XmlNodes.nextSiblingElement(versionNode);
          if (versionNode.getFirstChild() != null)
            mapType.version2 = versionNode.getFirstChild().getNodeValue();
          versionNode = XmlNodes.nextSiblingElement(versionNode);
          if (versionNode.getFirstChild() != null)
            mapType.version3 = versionNode.getFirstChild().getNodeValue();
          node = XmlNodes.nextSiblingElement(node);
          mapTypes.addElement(mapType);
        }

        // Unlike the WMS branch, an empty LocalMap element is skipped here.
        if ((node != null) && (node.getNodeName().equalsIgnoreCase("LocalMap")))
        {
          if (node.getFirstChild() != null)
          {
            mapControl.smoothMode = false;
            String localMapPath = node.getFirstChild().getNodeValue();
            if (mapControl.getMap().load(localMapPath, 1) == null)
              return false;
            mapControl.getDisplay().setLabelColor(mapControl.getMap().getLabelColor());
            localMapLoaded = true;
          }
        }
        // Builds 19 levels, each half the previous: 262144, 131072, 65536, and so on down to
        // zooms[18] = 1.
        float[] zooms = new float[18+1];
        zooms[0] = 262144.0F;
        for (int n = 1; n < zooms.length; n++)
          zooms[n] = (zooms[(n - 1)] / 2.0F);
        // startZoom picks the initial level within those 19 and is narrowed to a byte.
        mapControl.getDisplay().getDisplayTransformation().setZooms(zooms, (byte)startZoom);
        // The layer is placed in slot 0 before its init runs.
        if (localMapLoaded)
        {
          if (mapControl.getMap().getLayers()[0] != null)
            mapControl.getMap().getLayers()[0] = null;
          mapControl.getMap().getLayers()[0] = layers[j];
        }
        if (!openSourceLayer.init(mapMode, layerVersion, zooms, mapTypes, cachePath, cacheOption))
          return false;
        openSourceLayer.mapControl = mapControl;
        // Converts the center from lon/lat into layer coordinates plus the layer's offset,
        // changing the shared center object used for centering after the loop.
        if (center != null)
        {
          Point projected = openSourceLayer.fromLonLat((center.getX()), (center.getY()));
          Point offset = openSourceLayer.getOffset((center.getX()), (center.getY()));
          center.setX(projected.getX() + offset.getX());
          center.setY(projected.getY() + offset.getY());
        }
        if (localMapLoaded)
        {
          mapControl.getRefreshManager().endLayerId = 0;
          // In local map mode the layer takes the control's display transformation and registers
          // itself as its filter.
          openSourceLayer.displayTransformation = (((DisplayTransformation)mapControl.getDisplay().getDisplayTransformation()));
          openSourceLayer.displayTransformation.setFilter(openSourceLayer);
          openSourceLayer.localMapMode = true;
        }
        // Offline mode and zoom rate come straight from the caller's arguments.
        openSourceLayer.setOfflineMode(offlineMode);
        openSourceLayer.setZoomRate(zoomRate);
      }
      layerNode = XmlNodes.nextSiblingElement(layerNode);
    }
    // Without a local map the whole array is added, including any null slots from unmatched types;
    // with one, layers reach the map only through slot 0.
    if (localMapLoaded == false)
      mapControl.getMap().addLayers(layers);
    // Centering happens only when the center attribute was given: the zoom is applied first if
    // present, then the control's extent is moved to the center and refreshed synchronously.
    if (center != null)
    {
      // Exact comparison with the -1 sentinel; a zoom attribute of -1 therefore also counts as
      // absent.
      if (zoom != -1.0F)
        mapControl.getDisplay().getDisplayTransformation().setZoom(zoom);
      IEnvelope extent = mapControl.getExtent();
      extent.centerAt(center);
      mapControl.refreshSync(extent);
    }

    return true;
  }
}
