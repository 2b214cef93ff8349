// Stand-in for gpxparser's GPXWriter: writes a GPX object as GPX 1.1 XML (gpx/trk/trkseg/trkpt
// with lat and lon, and time in UTC and name where set), built as a DOM and written by a
// javax.xml Transformer.
package com.hs.gpxparser;

import com.hs.gpxparser.modal.GPX;
import com.hs.gpxparser.modal.Track;
import com.hs.gpxparser.modal.TrackSegment;
import com.hs.gpxparser.modal.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class GPXWriter {
    private static final String NS = "http://www.topografix.com/GPX/1/1";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();

        Element root = doc.createElementNS(NS, "gpx");
        root.setAttribute("version", "1.1");
        root.setAttribute("creator", gpx.getCreator() != null ? gpx.getCreator() : "GPXWriter");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI);
        root.setAttributeNS(XSI, "xsi:schemaLocation", NS + " http://www.topografix.com/GPX/1/1/gpx.xsd");
        doc.appendChild(root);

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Only tracks are written here; the library's writer also writes the document's waypoints,
        // routes and metadata and more fields of each point, such as elevation, which this stub's
        // model does not hold.
        for (Track track : gpx.getTracks()) {
            Element trk = element(doc, root, "trk");
            // GPX 1.1 order within trk: name, cmt, desc, ..., trkseg
            text(doc, trk, "name", track.getName());
            text(doc, trk, "cmt", track.getComment());
            text(doc, trk, "desc", track.getDescription());
            for (TrackSegment segment : track.getTrackSegments()) {
                Element trkseg = element(doc, trk, "trkseg");
                for (Waypoint point : segment.getWaypoints()) {
                    Element trkpt = element(doc, trkseg, "trkpt");
                    trkpt.setAttribute("lat", Double.toString(point.getLatitude()));
                    trkpt.setAttribute("lon", Double.toString(point.getLongitude()));
                    // order within a point: time, ..., name
                    text(doc, trkpt, "time", point.getTime() == null ? null : utc.format(point.getTime()));
                    text(doc, trkpt, "name", point.getName());
                }
            }
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private static Element element(Document doc, Element parent, String name) {
        Element element = doc.createElementNS(NS, name);
        parent.appendChild(element);
        return element;
    }

    /** Appends an element holding the text, unless the text is null. */
    private static void text(Document doc, Element parent, String name, String text) {
        if (text == null) return;
        element(doc, parent, name).setTextContent(text);
    }
}
