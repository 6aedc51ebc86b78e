import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TransPrep {

	/**
	 * <p><b>Title:</b> TransPrep</p>
	 * <p><b>Description:</b></p>
	 * <p>Tool to decorate an input document with translation information</p>
	 */

	//name of the input document
	public String inputDocName;
	//name of the output document
	public String outputDoc;
	//name of the external rules
	public String externalRules;
	//output format
	public int outputFormat;
	//URI for the ITS namespace
	private static String itsnsuri = "http://www.w3.org/2005/11/its";
	/**
	 * Shared by every call and instance. writePath zeroes it before each countPos run.
	 */
	private static int pos;
	//URI for the XLINK namespace
	private static String xlinknsuri = "http://www.w3.org/1999/xlink";
	private static String translate = "translate";
	private static String yes = "yes";
	private static String no = "no";
	/**
	 * Unprefixed marker attributes with no namespace. itsTve holds "yes" or "no"; itsTva lists
	 * translatable attributes as #name# entries.
	 */
	private static String tve = "itsTve";
	private static String tva = "itsTva";
	//XPath expression navigating the in-scope prefixed namespaces of an element (not xml, not the default)
	private static String nsxp = "namespace::*[not(.='http://www.w3.org/XML/1998/namespace') and name()!='']";
	private static String xpathWrongMatch = "Warning! Match of XPath expression is different than 'element node' or 'attribute node' and will be ignored: ";
	//XPath expression counting the preceding and ancestor elements of a node
	private static String countxp = "count(preceding::* | ancestor::*)";

	public static void printUsage() {
		System.out.println("TransPrep v. 0.1\n"
				+"For documentation see http://www.w3.org/2008/05/transprep/\n"
				+"USAGE:\n"
				+"inputfile outputfile outputformat [externalRules]\n"
				+"outputformat can be one of:\n 1 = input document decorated with translation information\n 2 = pseudotranslate\n 3 = testsuite output");
	}

	/**
	 * Check the presence of a "translate" attribute or span@translate on an element, 
	 * set @itsTve accordingly
	 * 
	 * @param e - the (input) Element
	 * @return -
	 */
	private static void checkLocalMarkup(Element e) 
	{
		// An its:translate attribute is checked before its:span/@translate. Values other than
		// "yes" or "no" set nothing, so the element inherits instead.
		if (e.hasAttributeNS(itsnsuri, translate)) {	
			if (e.getAttributeNS(itsnsuri, translate).compareTo(yes) == 0) {
				e.setAttribute(tve,yes);
			}
			if (e.getAttributeNS(itsnsuri, translate).compareTo(no) == 0) {
				e.setAttribute(tve,no);
			}
		}
		//TODO: should be made more generic (to other elements and other attributes)
		else if (e.getNamespaceURI() != null && e.getNamespaceURI().compareTo(itsnsuri) == 0	&& e.getLocalName().compareTo("span") == 0 && e.hasAttribute("translate")) {
			String attValue = e.getAttribute("translate");
			if (attValue.compareTo(yes) == 0){
				e.setAttribute(tve,yes);
			}
			if (attValue.compareTo(no) == 0){
				e.setAttribute(tve,no);
			}
		}
	}

	/**
	 * Recursive method to traverse the document and set the translation
	 * status of every element: local markup first, otherwise inherited
	 * from the parent element.
	 * @param - the (input) Element
	 * @return -
	 */
	private static void traversing (Element currentEl) 
	{
		// This overwrites any value a global rule set, so local markup outranks global rules.
		checkLocalMarkup(currentEl);

		// Only elements left unset by local markup and global rules inherit. The parent was
		// decorated before its children were visited.
		if (currentEl.getAttribute(tve).compareTo("")==0){
			//TODO if the parent is not an element?
			String atParent = ((Element)currentEl.getParentNode()).getAttribute(tve);
			if (atParent != ""){
				currentEl.setAttribute(tve, atParent);
			} else {
				//we are top node
				currentEl.setAttribute(tve, yes);
			}
		}

		NodeList nodesList = currentEl.getChildNodes(); 
		for (int i=0; i<nodesList.getLength(); i++) {
			if (nodesList.item(i) instanceof Element) { 
				traversing((Element) nodesList.item(i));
			}
		}
	}

	/**
	 * Gather the ITS translateRule elements of all ITS:rules in the document of the given element.
	 * If an ITS:rules carries @xlink:href, the rules of the referred document are gathered first.
	 * @param e - the (input) Element
	 * @param rulesVector - ArrayList storing all the ITS rules found 
	 * @return - the ArrayList with the rules added
	 */
	private static ArrayList<Element> gatherRules(Element e, ArrayList<Element> rulesVector) throws Exception{
		Element currentRules;	
		String childURI; 
		// Every rules element in the owner document is searched, wherever e sits, in document
		// order.
		NodeList itsrules = e.getOwnerDocument().getElementsByTagNameNS(itsnsuri,"rules");
		for (int i=0; i < itsrules.getLength(); i++) {
			currentRules = (Element)itsrules.item(i);
			NodeList translateRules = currentRules.getElementsByTagNameNS(itsnsuri, "translateRule");
			childURI = currentRules.getAttributeNS(xlinknsuri, "href");
			if (childURI.compareTo("") != 0) {
				String bURI = e.getBaseURI();
				// Splits on '/', '(' and ')'. For example, base file:/docs/in.xml and href
				// rules.xml give file:/docs/rules.xml.
				String[] parts = bURI.split("[(\\)(/)]");
				String basepath = bURI.replaceAll(parts[parts.length-1], "");
				URI fullChildURI = new URI (basepath.concat(childURI).replaceAll("file:///", ""));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace-aware so ITS elements are matched by namespace. External entities are
				// not loaded.
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				File child = new File (fullChildURI);
				Document childDoc = factory.newDocumentBuilder().parse(child);
				Element childRoot = childDoc.getDocumentElement();
				// Linked rules join the list before this element's own translateRules, so they
				// rank lower.
				gatherRules(childRoot, rulesVector);
			}
			// add all the translateRules found in this node to rulesVector
			for (int j=0; j<translateRules.getLength(); j++) {
				rulesVector.add((Element)translateRules.item(j));
			}
		}	
		return rulesVector;
	}

	/**
	 * Processing the  global rules: search for every @selector in all the ITS:rules found
	 * @param e - the (input) document root Element (doc)
	 * @param rulesVector - a ArrayList storing all the ITS rules found
	 * @return -
	 */
	private static void processGlobalRules(Element e, List<Element> rulesVector) throws XPathExpressionException{
		if (rulesVector.size() != 0) {
			Element currentRule;
			String xpath,translate;
			// The list is applied from the end, and an element keeps the first value it gets. So
			// later rules win, e.g. the document's rules over the external file's.
			for (int counter=rulesVector.size()-1; counter>=0; counter--) {
				currentRule = rulesVector.get(counter);
				//Note: an in-scope namespace node, as discussed by [XML Path Language (XPath)], 
				//tells us which namespaces apply to the element node that contains the namespace declaration. 
				MyNamespaceContext nsContext = new MyNamespaceContext();
				// Collects the prefixed namespaces in scope at the rule, except the xml namespace, so
				// selector prefixes resolve as declared there. The default namespace has no prefix
				// and an XPath 1.0 selector cannot use it, so it is left out.
				NodeList nsN = (NodeList) XPathFactory.newInstance().newXPath().compile(nsxp).evaluate(currentRule, XPathConstants.NODESET);
				for (int g=0; g<nsN.getLength(); g++) {
					String ns = nsN.item(g).getNodeValue();
					nsContext.setNamespace(new String(currentRule.lookupPrefix(ns)) , ns);
				}
				xpath = currentRule.getAttribute("selector");
				translate = currentRule.getAttribute("translate");
				XPath xp= XPathFactory.newInstance().newXPath();
				xp.setNamespaceContext(nsContext);
				// Selectors are evaluated with the document root as context node.
				NodeList list = (NodeList) xp.evaluate(xpath, e, XPathConstants.NODESET);			
				for (int i=0; i<list.getLength(); i++) {
					Node n = list.item(i);	
					short s = n.getNodeType(); 
					if (s == Node.ELEMENT_NODE){
						Element el = (Element)n;
						//global rules have lowest priority
						if (el.getAttribute(tve)== ""){
							el.setAttribute(tve,translate);
						}
					} else if (s == Node.ATTRIBUTE_NODE) {
						Attr attr = (Attr)n;
						Element el = attr.getOwnerElement();
						// Only "yes" rules record attributes. A "no" rule removes nothing, so any
						// matching "yes" rule marks the attribute whatever the order.
						if (translate.compareTo(yes)==0){
							if (el.getAttribute(tva) == ""){
								// Hash delimiters keep names apart, e.g. "#alt##title#", so "alt"
								// never matches inside "xalt". A repeated match is simply appended
								// again.
								el.setAttribute(tva,"#"+attr.getName()+"#");
							} else {
								String list_att = el.getAttribute(tva);
								el.setAttribute(tva,list_att+"#"+attr.getName()+"#");
							}
						} 
					} else {
						// Other node types, such as text, are reported and skipped.
						System.out.println(xpathWrongMatch+xpath+ " Node type: "+n.getNodeName());
					}
				}
			}
		}
	}

	/**
	 * Decorate the DOM loading the input document, processing the ITS rules, 
	 * and checking translation status.
	 * @return decorated Document
	 */
	public Document decorateDom() throws 
	Exception,
	SAXParseException,
	SAXException,
	ParserConfigurationException,
	IOException {

		Document doc = parseDoc(inputDocName);
		Element docRoot = doc.getDocumentElement();
		//the priority order for the rules is given by the order in which the rules appear
		ArrayList<Element> rulesVector = new ArrayList<Element>();
		// External rules are gathered first so the document's own rules come later and take
		// precedence.
		if (externalRules != null) {
			Document rulesFile = parseDoc(externalRules);
			Element fileRoot = rulesFile.getDocumentElement();
			rulesVector = gatherRules(fileRoot,rulesVector);
			rulesVector = gatherRules(docRoot, rulesVector);
			processGlobalRules(docRoot,rulesVector);
		} else {
			rulesVector = gatherRules(docRoot, rulesVector);
			for (int i=0; i <rulesVector.size(); i++){
			}
			processGlobalRules(docRoot, rulesVector);		
		}	

		//First check if there is local markup on the root element...
		//...if not, assume yes.
		checkLocalMarkup(docRoot);
		// The root has no parent element to inherit from.
		if(docRoot.getAttribute(tve).compareTo("") == 0) {
			docRoot.setAttribute(tve,yes);
		}
		NodeList nodesList = docRoot.getChildNodes();
		for (int rootChildCounter=0; rootChildCounter<nodesList.getLength(); rootChildCounter++) {
			// Only elements are traversed. Attributes get no itsTve and are translatable only
			// through itsTva.
			if (nodesList.item(rootChildCounter).getNodeType() == Node.ELEMENT_NODE) {
				Element currentEl = (Element)nodesList.item(rootChildCounter);
				traversing(currentEl);
			}
		}

		return doc;
	}

	/**
	 * Pseudo-translate the document
	 * @param e - the element to pseudo-translate
	 * @return -
	 */
	private static void pseudoTranslate(Element e) {	
		String tvalist = e.getAttribute(tva);
		// Markers are removed so they don't appear in the output. itsTve stays until the
		// children's text has been checked.
		e.removeAttribute(tva);
		NamedNodeMap a = e.getAttributes();
		for (int iatt=0;iatt<a.getLength();iatt++){
			Attr currentAtt = (Attr)a.item(iatt);
			// A whole attribute value or text node becomes "Xxxx", e.g. "Hello world" turns into
			// "Xxxx". This includes whitespace-only and CDATA nodes of translatable elements.
			if (tvalist.contains("#".concat((currentAtt.getName())).concat("#")))
				currentAtt.setNodeValue("Xxxx");
		}
		NodeList children = e.getChildNodes();
		for (int i=0;i<children.getLength();i++){
			Node current = children.item(i);
			if (current instanceof Text && e.getAttribute(tve).compareTo("yes")==0) {
				current.setNodeValue("Xxxx");
			}
			if (current instanceof Element)
				pseudoTranslate((Element)children.item(i));	
		}
		e.removeAttribute(tve);
	}

	/**
	 * Count the current position of a sibling element
	 * @param currentNode
	 * @param tagName - The name of the Node
	 * @return -
	 */
	private static String countPos(Node currentNode, String tagName) {
		// Counts same-named siblings from this node back to the first one, itself included. This
		// gives a 1-based index, e.g. "3" for the third p.
		if (currentNode.getNodeName().equals(tagName))
			pos++;
		if (currentNode.getPreviousSibling()!=null)
			countPos (currentNode.getPreviousSibling(), tagName);
		return pos+"";
	}

	/**
	 * Build the XPath expression related to the node
	 * @param currentnode - the Node with the XPath expression to be built 
	 * @return - XPath expression (string)
	 */
	private static String writePath(Node currentnode){
		String path = "";
		String prefix = "";
		String nsuri = currentnode.getNamespaceURI();
		// Names use {uri}local form, with {} for no namespace, e.g. /{}doc/{}p[2]/@{}title.
		prefix =  "{"+nsuri+"}";
		prefix = prefix.replace("{null}", "{}");
		short s = currentnode.getNodeType(); 
		Node parentNode = currentnode.getParentNode();
		Element el;
		switch (s) {
		case Node.ELEMENT_NODE :
			switch (parentNode.getNodeType()) {
			case Node.ELEMENT_NODE :
				//the count has to be zeroed every time a new node is found
				pos = 0;
				// The index is turned into a string before the recursive writePath call resets
				// pos.
				String currentPosition = "["+countPos(currentnode,currentnode.getNodeName())+"]";
				path = writePath(parentNode)+"/"+prefix+currentnode.getLocalName()+currentPosition;
				return path;
			case Node.DOCUMENT_NODE :
				path = "/"+prefix+currentnode.getLocalName();
				return path;
			default:
				break;
			}
		case Node.ATTRIBUTE_NODE: 
			Attr att = (Attr)currentnode;
			el = att.getOwnerElement();
			path = writePath(el)+"/@"+prefix+currentnode.getLocalName();
			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * Testsuite output
	 * 
	 * @param doc - the returned document, which is already the result 
	 * of calling decorateDom. All the information is available.
	 * @param e - the current e (starting with the root)
	 * @param nodelist - where to add the nodes
	 * @return -
	 */
	private static void testsuite(Document doc, Element e, Element nodelist) throws XPathExpressionException  {
		Element o_node, o_output;
		//count current e's preceding and ancestor elements
		XPathExpression expr = XPathFactory.newInstance().newXPath().compile(countxp);
		// Gives the element's document-order index, 0 for the root.
		String countAnc =  expr.evaluate(e);
		String count = "e"+countAnc;

		String tvalist = e.getAttribute(tva);
		NamedNodeMap a = e.getAttributes();
		for (int iatt=0;iatt<a.getLength();iatt++){
			Attr currentAtt = (Attr)a.item(iatt);

			String name = currentAtt.getName();
			String symbols = "#".concat(name).concat("#");			
			// Skips prefixed namespace declarations and the decoration markers.
			if (!name.startsWith("xmlns:") && name.compareTo("itsTve")!=0 && name.compareTo("itsTva")!=0){
				 o_node = doc.createElement("o:node");
				 o_node.setAttribute("path", writePath(currentAtt));
				 o_output = doc.createElement("o:output");
				 if (tvalist.contains(symbols)){
					 o_output.setAttribute("o:translate","yes");
				 } else {
					 o_output.setAttribute("o:translate","no");
				 }
				 o_node.appendChild(o_output);
				 nodelist.appendChild(o_node);
			}				
		}
		// Each element's entry follows its attributes' entries, and its descendants follow in
		// document order.
		o_node = doc.createElement("o:node");
		o_node.setAttribute("path", writePath(e));
		o_output = doc.createElement("o:output");
		if (e.getAttribute("itsTve").compareTo("yes")==0){
			o_output.setAttribute("o:translate","yes");
		} else {
			o_output.setAttribute("o:translate","no");
		}
		o_node.appendChild(o_output);
		nodelist.appendChild(o_node);

		NodeList children = e.getChildNodes();
		for (int i=0;i<children.getLength();i++){
			Node current = children.item(i);	
			if (current instanceof Element) {
				testsuite(doc,(Element)current,nodelist);	
			}	
				
		}
	}

	/**
	 * Create the output, depending on the type of output requested
	 * 
	 * @param doc - the returned document, which is already the result 
	 * of calling decorateDom. All the information is available.
	 * @param output - the name of the output file
	 * @throws FileNotFoundException 
	 */
	public void createOutput(Document doc, String output) 
		throws 
			TransformerConfigurationException,
			FileNotFoundException,
			TransformerException,
			SAXParseException,
			SAXException,
			ParserConfigurationException,
			IOException, 
			XPathExpressionException {
		
		// The identity transform writes the DOM out unchanged.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		DOMSource dom;
		FileOutputStream fo ;
		switch (outputFormat) {
		case 1:
			dom = new DOMSource(doc);
			// Format 1 keeps the itsTve and itsTva markers in the written document.
			fo = new FileOutputStream(new File(output));
			try {
				t.transform(dom, new StreamResult(fo));
			} finally {
				fo.close();
			}
			break;
		case 2:
			// This changes the decorated document in place.
			pseudoTranslate(doc.getDocumentElement());
			dom = new DOMSource(doc);
			fo = new FileOutputStream(new File(output));
			try {
				t.transform(dom, new StreamResult(fo));
			} finally {
				fo.close();
			}
			break;
		case 3:
			// Resolved against the working directory.
			String template = "template-testsuite.xml";
			Document docN = parseDoc(template);
			// Matched by qualified name, so the template must use the prefix "o". With fewer than
			// two such elements, item(1) is null.
			NodeList nodelist = docN.getElementsByTagName("o:nodeList");
			//the nodes are added to the second o:nodeList of the template
			Element o_nodelist = (Element)nodelist.item(1);
			testsuite(docN,doc.getDocumentElement(),o_nodelist);
			dom = new DOMSource(docN);
			fo = new FileOutputStream(new File(output));
			try {
				t.transform(dom, new StreamResult(fo));
			} finally {
				fo.close();
			}
			break;	
		default:
			// An unknown format prints this message and writes no file.
			System.out.println("Unknown output format: "+outputFormat);
		}
	}

	/**
	 * Parse the document
	 * @param URI - the URI of the document to parse 
	 * @return - the parsed document
	 */
	private Document parseDoc(String URI) 
		throws 
			SAXParseException,
			SAXException,
			ParserConfigurationException,
			IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The argument is opened as a local file path.
		Document doc = builder.parse(new File(URI));
		return doc;
	}

	public TransPrep(String inFile, String oFile, int oFormat) {
		super();
		this.inputDocName = inFile;
		this.outputDoc = oFile;
		this.outputFormat = oFormat;
	}

	public TransPrep(String inFile, String oFile, int oFormat, String rulesFile) {
		super();
		this.inputDocName = inFile;
		this.outputDoc = oFile;
		this.externalRules = rulesFile;
		this.outputFormat = oFormat;
	}

	/**
	 * Main method for testing
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		printUsage();
		// Fixed file names are resolved against the working directory.
		TransPrep tp = new TransPrep("inputdoc-ns.xml", "output.xml", 1, "externalRules.xml");

		tp.createOutput(tp.decorateDom(), tp.outputDoc);
	}
}
