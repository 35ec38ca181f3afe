package telvabex.catdv.server.logic;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;

/**
 * Reads the XML form of a clip query, <QUERY><TERM ATTR='id' OP='op' PARAMS='values'/>...</QUERY>,
 * whose attribute ids and op codes are those SQLRepository.prepareSearch handles. Terms are ANDed;
 * metaclip members are searched too.
 */
public class QueryManager {

	public static QueryDefinition parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!root.getTagName().equals("QUERY"))
			throw new IllegalArgumentException("Not a query: " + root.getTagName());
		NodeList terms = root.getElementsByTagName("TERM");
		QueryDefinition query = new QueryDefinition(true);
		query.terms = new QueryTerm[terms.getLength()];
		for (int i = 0; i < query.terms.length; i++) {
			Element term = (Element) terms.item(i);
			query.terms[i] = new QueryTerm(Integer.parseInt(term.getAttribute("ATTR")), Integer.parseInt(term.getAttribute("OP")), term.getAttribute("PARAMS"), false, false, false);
		}
		return query;
	}
}
