/*
 * Runs CallTransPrep's command line end to end: each test writes small ITS-marked XML into a
 * temporary folder, calls main with input path, output path, a format code and an optional rules
 * file, then parses the output and checks it with XPath. Format "1" adds itsTve and itsTva
 * attributes, "2" rewrites translatable text, and "3" writes node listings. Helpers share the dir
 * field and reuse the names in.xml and out.xml, so each call overwrites the last one's files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the programs as a user does, on small documents in a temporary folder, and reads back
 * what they write.
 */
public class CallTransPrepTest {

	/**
	 * Namespace declaration spliced into every document and rules file so the its prefix always
	 * resolves.
	 */
	private static final String ITS = "xmlns:its=\"http://www.w3.org/2005/11/its\"";

	// Element rule, attribute rule, local its:translate, its:span, and children that inherit.
	private static final String DOC = "<doc " + ITS + "><its:rules version=\"1.0\">"
			+ "<its:translateRule selector=\"//code\" translate=\"no\"/>"
			+ "<its:translateRule selector=\"//img/@alt\" translate=\"yes\"/></its:rules>"
			+ "<p>Hello <code>x<b>y</b></code></p><p its:translate=\"no\">Keep <b>z</b></p>"
			+ "<p>A <its:span translate=\"no\">Name</its:span></p><img src=\"a.png\" alt=\"Pic\"/></doc>";

	// Conflicts with the document's //code rule, and adds //pre.
	private static final String RULES = "<its:rules version=\"1.0\" " + ITS + ">"
			+ "<its:translateRule selector=\"//code\" translate=\"yes\"/>"
			+ "<its:translateRule selector=\"//pre\" translate=\"no\"/></its:rules>";

	/**
	 * JUnit injects a fresh folder for each test, so reused file names never leak between tests.
	 */
	@TempDir
	Path dir;

	private Path write(String name, String xml) throws Exception {
		// Overwrites any file of that name and returns its path, ready to pass as a command-line
		// argument.
		return Files.writeString(dir.resolve(name), xml);
	}

	/** Runs CallTransPrep.main and returns what it printed. */
	private static String run(String... args) throws Exception {
		// The original stream is restored in finally so a failing main cannot leave later output
		// captured in this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			CallTransPrep.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	private static Document parse(File f) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getNamespaceURI and getElementsByTagNameNS in the listing test; without it
		// they find no namespaces.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(f);
	}

	private static String xp(Document doc, String expr) throws Exception {
		// The result is the string value, so a missing attribute yields an empty string and fails
		// the assertEquals instead of throwing.
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	/** Writes the document in the given format, with an optional rules file, and parses the result. */
	private Document output(String format, String xml, String... rules) throws Exception {
		String in = write("in.xml", xml).toString(), out = dir.resolve("out.xml").toString();
		// Only the first rules path is used, passed as the fourth argument.
		run(rules.length == 0 ? new String[] {in, out, format} : new String[] {in, out, format, rules[0]});
		return parse(new File(out));
	}

	private Document decorate(String xml, String... rules) throws Exception {
		return output("1", xml, rules);
	}

	/**
	 * The %s slot adds an attribute to its:rules: empty, or an xlink:href to a rules file.
	 */
	private static final String CODE_PRE = "<doc " + ITS + " xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
			+ "<its:rules version=\"1.0\"%s><its:translateRule selector=\"//code\" translate=\"no\"/></its:rules>"
			+ "<p><code>c</code></p><pre>p</pre></doc>";

	/**
	 * code stays "no" although RULES says "yes", so the document's rule wins; pre gets "no" only
	 * from RULES; p keeps the "yes" default.
	 */
	private static void assertDocumentRulesOutrank(Document out) throws Exception {
		assertEquals("no", xp(out, "//code/@itsTve"));
		assertEquals("no", xp(out, "//pre/@itsTve"));
		assertEquals("yes", xp(out, "//p/@itsTve"));
	}

	@Test
	void decoratesDocument() throws Exception {
		Document out = decorate(DOC);
		// Trace: the root defaults to "yes"; code gets "no" from its rule and b inherits it; p[2]
		// and its b take the local "no"; alt is selected by an attribute rule, so img gets the
		// marker "#alt#".
		assertEquals("yes", xp(out, "/doc/@itsTve"));
		assertEquals("yes", xp(out, "//p[1]/@itsTve"));
		assertEquals("no", xp(out, "//code/@itsTve"));
		assertEquals("no", xp(out, "//code/b/@itsTve"));
		assertEquals("no", xp(out, "//p[2]/@itsTve"));
		assertEquals("no", xp(out, "//p[2]/b/@itsTve"));
		assertEquals("no", xp(out, "//*[local-name()='span']/@itsTve"));
		assertEquals("#alt#", xp(out, "//img/@itsTva"));
	}

	@Test
	void pseudoTranslates() throws Exception {
		Document doc = output("2", DOC);
		// "Hello " becomes "Xxxx", as does the selected alt, while src, code text, the local "no"
		// paragraph and the span stay as written; the count shows format 2 adds no marker
		// attributes.
		assertEquals("Xxxx", xp(doc, "//p[1]/text()"));
		assertEquals("Xxxx", xp(doc, "//img/@alt"));
		assertEquals("a.png", xp(doc, "//img/@src"));
		assertEquals("x", xp(doc, "//code/text()"));
		assertEquals("Keep ", xp(doc, "//p[2]/text()"));
		assertEquals("Name", xp(doc, "//*[local-name()='span']"));
		assertEquals("0", xp(doc, "count(//@itsTve | //@itsTva)"));
	}

	@Test
	void externalRulesRankBelowTheDocument() throws Exception {
		assertDocumentRulesOutrank(decorate(String.format(CODE_PRE, ""), write("rules.xml", RULES).toString()));
	}

	@Test
	void linkedRulesApplyBelowTheDocument() throws Exception {
		// The file sits next to in.xml, where the relative href in CODE_PRE points.
		write("rules.xml", RULES);
		assertDocumentRulesOutrank(decorate(String.format(CODE_PRE, " xlink:href=\"rules.xml\"")));
	}

	@Test
	void testsuiteListsNodesInDocumentOrder() throws Exception {
		Document doc = output("3", "<doc " + ITS + "><p title=\"T\">a</p><p its:translate=\"no\">b</p></doc>",
				write("rules.xml", "<its:rules version=\"1.0\" " + ITS + "><its:translateRule selector=\"//p/@title\" translate=\"yes\"/></its:rules>").toString());
		// The listing elements share the namespace of the output's root element, so it is read
		// rather than hard-coded.
		String o = doc.getDocumentElement().getNamespaceURI();
		// Reads the second nodeList in the output.
		NodeList nodes = ((Element) doc.getElementsByTagNameNS(o, "nodeList").item(1)).getElementsByTagNameNS(o, "node");
		StringBuilder listing = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			Element output = (Element) node.getElementsByTagNameNS(o, "output").item(0);
			listing.append(node.getAttribute("path")).append(' ').append(output.getAttributeNS(o, "translate")).append('\n');
		}
		// Paths write each name as {namespace}local, with empty braces for none; each attribute
		// line comes before its element's line, and the its:translate attribute is itself listed
		// as "no".
		assertEquals("/{}doc yes\n/{}doc/{}p[1]/@{}title yes\n/{}doc/{}p[1] yes\n"
				+ "/{}doc/{}p[2]/@{http://www.w3.org/2005/11/its}translate no\n/{}doc/{}p[2] no\n", listing.toString());
	}

	@Test
	void reportsMistakes() throws Exception {
		// Two arguments are too few, so usage text is printed.
		assertTrue(run("only", "two").contains("USAGE:"));
		File out = dir.resolve("out.xml").toFile();
		assertTrue(run(write("in.xml", DOC).toString(), out.toString(), "9").contains("Unknown output format: 9"));
		// The format is rejected before anything is written, so no output file appears.
		assertFalse(out.exists());
	}

	@Test
	void rulePrecedence() throws Exception {
		// Local markup outranks a global rule; of two global rules for one node, the later wins.
		Document out = decorate("<doc " + ITS + "><its:rules version=\"1.0\">"
				+ "<its:translateRule selector=\"//p\" translate=\"no\"/>"
				+ "<its:translateRule selector=\"//q\" translate=\"yes\"/><its:translateRule selector=\"//q\" translate=\"no\"/>"
				+ "</its:rules><p its:translate=\"yes\">a</p><q>b</q></doc>");
		// Local its:translate="yes" beats the global "no"; for q, the second rule's "no" overrides
		// the first rule's "yes".
		assertEquals("yes", xp(out, "//p/@itsTve"));
		assertEquals("no", xp(out, "//q/@itsTve"));
	}

	@Test
	void selectorNamespaces() throws Exception {
		// A prefix resolves through the namespaces in scope at the rule, not in the document.
		Document out = decorate("<doc " + ITS + "><its:rules version=\"1.0\" xmlns:k=\"urn:k\">"
				+ "<its:translateRule selector=\"//k:x\" translate=\"no\"/></its:rules><y:x xmlns:y=\"urn:k\">a</y:x></doc>");
		assertEquals("no", xp(out, "//*[local-name()='x']/@itsTve"));
		// A default namespace in scope of the rules is left out.
		out = decorate("<html xmlns=\"http://www.w3.org/1999/xhtml\" " + ITS + "><head><its:rules version=\"1.0\">"
				+ "<its:translateRule selector=\"//@alt\" translate=\"yes\"/></its:rules></head>"
				+ "<body><img src=\"a.png\" alt=\"A picture\"/></body></html>");
		// The unprefixed //@alt still matches although an XHTML default namespace is in scope.
		assertEquals("#alt#", xp(out, "//*[local-name()='img']/@itsTva"));
	}

	@Test
	void textNodeSelectorWarnsAndChangesNothing() throws Exception {
		String in = write("in.xml", "<doc " + ITS + "><its:rules version=\"1.0\">"
				+ "<its:translateRule selector=\"//p/text()\" translate=\"no\"/></its:rules><p>a</p></doc>").toString();
		String out = dir.resolve("out.xml").toString();
		// The warning is printed, yet the rule takes no effect and p keeps the "yes" default.
		assertTrue(run(in, out, "1").contains("Warning! Match of XPath expression is different"));
		assertEquals("yes", xp(parse(new File(out)), "//p/@itsTve"));
	}

	@Test
	void sampleRunDecoratesWithExternalRules() throws Exception {
		// TransPrep's own main reads inputdoc-ns.xml and externalRules.xml from the repo root.
		File out = new File("output.xml");
		// Works in the process's working directory, so output.xml is deleted in finally even when
		// an assertion fails.
		try {
			TransPrep.main(new String[0]);
			Document doc = parse(out);
			assertEquals("no", xp(doc, "//*[local-name()='code']/@itsTve"));
			assertEquals("no", xp(doc, "//*[local-name()='note']/@itsTve"));
		} finally {
			out.delete();
		}
	}
}
