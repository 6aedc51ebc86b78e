import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

/**
 * This class allow to setup permanent namespace mapping
 */
public class MyNamespaceContext implements NamespaceContext {

	// Define a HashMap to hold namespace mapping
	private Map map = new HashMap();

	// Define a method to add a namespace to the map
	public void setNamespace(String prefix, String uri) {	
		// Setting a prefix again replaces its URI, and several prefixes may map to the same URI.
		map.put(prefix, uri);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return (String) map.get(prefix);
	}

	@Override
	public String getPrefix(String uri) {
		// When several prefixes share the URI, HashMap order decides which is returned. Returns
		// null when none maps to it.
		for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
			String prefix = (String) iter.next();
			if (map.get(prefix).equals(uri))
				return prefix;
		}
		return null;
	}

	@Override
	public Iterator getPrefixes(String uri) {
		List list = new ArrayList();
		for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
			String prefix = (String) iter.next();
			if (map.get(prefix).equals(uri))
				list.add(prefix);
		}
		return list.iterator();
	}

}
