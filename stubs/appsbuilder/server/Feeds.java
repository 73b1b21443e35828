// Stands in for the AppsBuilder feed converter: RSS 2.0 / Atom to the app's feed JSON, and geolocated items to KML.
package appsbuilder.server;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Feeds {
	private static final Pattern IMG = Pattern.compile("<img[^>]+src=[\"']([^\"']+)", Pattern.CASE_INSENSITIVE),
		REF = Pattern.compile("\\b((?:src|href)=[\"'])([^\"']+)", Pattern.CASE_INSENSITIVE);

	/** Items carry title, description, content, link, thumb, show, category (for filtering) and coords when geolocated. */
	static Map<String, Object> convert(String xml, String feedUrl, boolean media, boolean video) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		boolean atom = root.getTagName().equals("feed");
		Element channel = atom ? root : first(root, "channel");
		Map<String, Element> ch = index(channel);
		String image = text(ch.get("url")).isEmpty() ? attr(ch.get("itunes:image"), "href") : text(ch.get("url"));
		if (atom) image = text(ch.get("logo")).isEmpty() ? text(ch.get("icon")) : text(ch.get("logo"));
		Map<String, Object> infos = new LinkedHashMap<String, Object>();
		infos.put("title", text(ch.get("title")));
		infos.put("description", text(ch.get(atom ? "subtitle" : "description")));
		infos.put("link", resolve(feedUrl, atom ? link(channel, "alternate") : text(ch.get("link"))));
		List<Object> items = new ArrayList<Object>();
		NodeList nl = root.getElementsByTagName(atom ? "entry" : "item");
		for (int n = 0; n < nl.getLength(); n++) {
			Element it = (Element) nl.item(n);
			Map<String, Element> e = index(it);
			String desc = text(e.get(atom ? "summary" : "description"));
			String html = text(e.get(atom ? "content" : "content:encoded"));
			if (html.isEmpty()) html = desc;
			StringBuffer b = new StringBuffer();
			Matcher r = REF.matcher(html);
			while (r.find())
				r.appendReplacement(b, Matcher.quoteReplacement(r.group(1) + resolve(feedUrl, r.group(2))));
			html = r.appendTail(b).toString();
			Element enclosure = atom ? linkElement(it, "enclosure") : e.get("enclosure");
			String mediaUrl = attr(enclosure, atom ? "href" : "url"), mediaType = attr(enclosure, "type");
			if (video && mediaType.startsWith("video/") && !html.contains("<video"))
				html = "<video><source src=\"" + resolve(feedUrl, mediaUrl) + "\" type=\"" + mediaType + "\"/></video>" + html;
			if (mediaUrl.isEmpty()) mediaUrl = attr(e.get("media:content"), "url");
			String thumb = attr(e.get("media:thumbnail"), "url");
			Matcher m = IMG.matcher(html);
			if (thumb.isEmpty() && mediaUrl.matches("(?i).*\\.(png|jpe?g|gif)")) thumb = mediaUrl;
			if (thumb.isEmpty() && m.find()) thumb = m.group(1);
			if (thumb.isEmpty()) thumb = image;
			String link = atom ? link(it, "alternate") : text(e.get("link"));
			StringBuilder cat = new StringBuilder();
			NodeList cl = it.getElementsByTagName("category");
			for (int c = 0; c < cl.getLength(); c++)
				cat.append(' ').append(atom ? ((Element) cl.item(c)).getAttribute("term") : cl.item(c).getTextContent().trim());
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("title", text(e.get("title")));
			item.put("description", desc.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			item.put("content", media ? resolve(feedUrl, mediaUrl.isEmpty() ? thumb : mediaUrl) : html);
			item.put("link", resolve(feedUrl, link));
			item.put("thumb", resolve(feedUrl, thumb));
			item.put("show", media || !html.isEmpty() ? "content" : link.isEmpty() ? "none" : "insidelink");
			item.put("category", cat.toString().trim());
			String[] point = text(e.get("georss:point")).split("\\s+");
			String lat = point.length == 2 ? point[0] : text(e.get("geo:lat"));
			String lng = point.length == 2 ? point[1] : text(e.get("geo:long"));
			if (!lat.isEmpty() && !lng.isEmpty())
				item.put("coords", coords(Double.valueOf(lat), Double.valueOf(lng)));
			items.add(item);
		}
		Map<String, Object> feed = new LinkedHashMap<String, Object>();
		feed.put("infos", infos);
		feed.put("items", items);
		return feed;
	}

	static Map<String, Object> coords(Object lat, Object lng) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("lat", lat);
		c.put("long", lng);
		return c;
	}

	/** The geolocated items of a converted feed as KML placemarks. */
	static String kml(Map<String, Object> feed) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
		b.append("<name>").append(cdata(Json.str(Json.obj(feed.get("infos")), "title"))).append("</name>");
		for (Object o : Json.arr(feed.get("items"))) {
			Map<String, Object> it = Json.obj(o), c = Json.obj(it.get("coords"));
			if (c == null) continue;
			String d = Json.str(it, "show").equals("content") ? Json.str(it, "content") : Json.str(it, "description");
			b.append("<Placemark><name>").append(cdata(Json.str(it, "title"))).append("</name><description>").append(cdata(d))
				.append("</description><Point><coordinates>").append(Json.str(c, "long")).append(',').append(Json.str(c, "lat"))
				.append(",0</coordinates></Point></Placemark>");
		}
		return b.append("</Document></kml>").toString();
	}

	private static String cdata(String s) {
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>").replaceAll("[\r\n]+", " ") + "]]>";
	}

	static String resolve(String base, String href) {
		try {
			return href.isEmpty() ? href : new URL(new URL(base), href).toString();
		} catch (Exception e) {
			return href;
		}
	}

	private static Element first(Element p, String tag) {
		NodeList l = p.getElementsByTagName(tag);
		return l.getLength() > 0 ? (Element) l.item(0) : null;
	}

	/** First descendant element by qualified name, items and entries excluded (conventional prefixes: media:, georss:, geo:, content:, itunes:). */
	private static Map<String, Element> index(Element p) {
		Map<String, Element> m = new HashMap<String, Element>();
		NodeList l = p.getElementsByTagName("*");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			if (e.getTagName().equals("item") || e.getTagName().equals("entry")) break;
			if (!m.containsKey(e.getTagName())) m.put(e.getTagName(), e);
		}
		return m;
	}

	private static String link(Element p, String rel) {
		return attr(linkElement(p, rel), "href");
	}

	private static Element linkElement(Element p, String rel) {
		NodeList l = p.getElementsByTagName("link");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			if (e.getParentNode() == p && (e.getAttribute("rel").isEmpty() ? "alternate" : e.getAttribute("rel")).equals(rel))
				return e;
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static String attr(Element e, String a) {
		return e == null ? "" : e.getAttribute(a);
	}
}
