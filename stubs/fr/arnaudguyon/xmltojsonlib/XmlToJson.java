/*
 * Stand-in for the XML-to-JSON library (fr.arnaudguyon.xmltojsonlib), which is not served here:
 * only the members that the app calls. An element becomes a JSONObject of its attributes and child
 * elements; an element with neither becomes its text; text beside attributes or children goes
 * under "content". Repeated elements, and elements on a forceList path, become arrays.
 */
package fr.arnaudguyon.xmltojsonlib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses with the platform DOM parser when build runs and ignores the encoding argument, whereas
 * the library reads the stream with that encoding; the parser finds the encoding from the XML
 * itself.
 */
public class XmlToJson {
    private final JSONObject mJson;

    private XmlToJson(JSONObject json) {
        mJson = json;
    }

    public JSONObject toJson() {
        return mJson;
    }

    public static class Builder {
        private final InputStream mInputStream;
        private final Set<String> mForcedLists = new HashSet<>();

        public Builder(InputStream inputStream, String encoding) {
            mInputStream = inputStream;
        }

        public Builder forceList(String path) {
            mForcedLists.add(path);
            return this;
        }

        public XmlToJson build() throws Exception {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mInputStream).getDocumentElement();
            JSONObject json = new JSONObject();
            put(json, root, "");
            return new XmlToJson(json);
        }

        private void put(JSONObject parent, Element element, String parentPath) throws Exception {
            String name = element.getTagName();
            String path = parentPath + "/" + name;
            Object value = convert(element, path);
            if (mForcedLists.contains(path)) {
                if (!parent.has(name)) parent.put(name, new JSONArray());
                parent.getJSONArray(name).put(value);
            } else if (parent.has(name)) {
                Object existing = parent.get(name);
                if (!(existing instanceof JSONArray)) {
                    existing = new JSONArray().put(existing);
                    parent.put(name, existing);
                }
                ((JSONArray) existing).put(value);
            } else {
                parent.put(name, value);
            }
        }

        private Object convert(Element element, String path) throws Exception {
            JSONObject json = new JSONObject();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            StringBuilder text = new StringBuilder();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    put(json, (Element) child, path);
                } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(child.getNodeValue());
                }
            }
            String content = text.toString().trim();
            if (json.length() == 0) return content;
            if (!content.isEmpty()) json.put("content", content);
            return json;
        }
    }
}
