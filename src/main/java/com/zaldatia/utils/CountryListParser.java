/*
 * Parses a country-list XML document and picks out the Country entry whose MCC matches the one
 * given through setMcc. Both parseCountryList overloads build a DOM with external entities
 * disabled where possible and hand it to parseData, which fills one CountryInfo held by the
 * instance. setMcc must be called first, and because the found flags are instance fields, one
 * parser serves one parse.
 */
package com.zaldatia.utils;

import com.zaldatia.data.beans.CountryInfo;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CountryListParser
{

    private String mcc;
    /**
     * mccFound, countryFound and carabianFound are set on the first matching Country and stop
     * later entries from overwriting that entry's fields.
     */
    private boolean mccFound;
    private boolean countryFound;
    private boolean carabianFound;
    private CountryInfo countryInfo;

    public CountryListParser()
    {
	countryInfo = new CountryInfo();
    }

    // Factory that does not resolve external entities, where the parser supports it
    private static DocumentBuilderFactory newDocumentBuilderFactory()
    {
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	try
	{
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	catch (ParserConfigurationException e)
	{
	    // feature not supported by this parser
	}
	return dbf;
    }

    /**
     * Returns null only when the parser cannot be built or the text is not well-formed XML;
     * failures inside parseData still return the partly filled CountryInfo.
     */
    public CountryInfo parseCountryList(String response)
    {
	CountryInfo countries = null;

	try
	{
	    DocumentBuilderFactory dbf = newDocumentBuilderFactory();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc = db.parse(new InputSource(new StringReader(response)));
	    countries = parseData(doc);
	}
	catch (Exception e)
	{
	}
	return countries;
    }

    public CountryInfo parseCountryList(InputStream response)
    {
	CountryInfo countries = null;

	try
	{
	    DocumentBuilderFactory dbf = newDocumentBuilderFactory();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc = db.parse(response);
	    countries = parseData(doc);
	}
	catch (Exception e)
	{
	}
	return countries;
    }

    private CountryInfo parseData(Document doc)
    {
	try
	{
	    doc.normalize();
	    String tempString = null;
	    // A document with no Version element throws here; the catch below then returns the
	    // CountryInfo with nothing set.
	    Node tempNode = doc.getElementsByTagName("Version").item(0);

	    tempNode = tempNode.getFirstChild();
	    if (tempNode != null)
	    {
		tempString = tempNode.getNodeValue();
		countryInfo.setXmlVersion(tempString != null ? tempString : "");
	    }
	    else
		countryInfo.setXmlVersion("");

	    NodeList countries = doc.getElementsByTagName("Country");

	    for (int countryIndex = 0; countryIndex < countries.getLength(); countryIndex++)
	    {
		String name = getTextContent("Name", (Element) countries.item(countryIndex));
		// Name, CC, AN, SC and prefixes are overwritten for every Country until a match, so
		// without any match they end up holding the last entry's values and MCC stays unset.
		if (!countryFound)
		    countryInfo.setName(name);

		String cc = getTextContent("CC", (Element) countries.item(countryIndex));
		if (!countryFound)
		    countryInfo.setCC(cc);

		String mcc = getTextContent("MCC", (Element) countries.item(countryIndex));
		// A null mcc makes this throw, which the catch turns into a printed stack trace.
		if (getMcc().equalsIgnoreCase(mcc))
		{
		    mccFound = true;
		    countryInfo.setMCC(mcc);
		}

		if (!countryFound)
		{
		    String an = getTextContent("AN", (Element) countries.item(countryIndex));
		    countryInfo.setAN(an);
		}

		if (!countryFound)
		{
		    String sc = getTextContent("SC", (Element) countries.item(countryIndex));
		    countryInfo.setSC(sc);
		}

		if (!countryFound)
		{
		    String prefixes = getTextContent("Prefix", (Element) countries.item(countryIndex));
		    // Prefixes are comma-separated, e.g. "44,4420" gives ["44", "4420"]; an empty Prefix
		    // gives null.
		    countryInfo.setPrefixes((prefixes.length() > 0) ? prefixes.split("[,]") : null);
		}

		if (mccFound && !carabianFound)
		{
		    carabianFound = true;
		    String carabian = getTextContent("Carabian", (Element) countries.item(countryIndex));
		    // Only the text "1" counts as true.
		    countryInfo.setCarabian(carabian.equals("1"));
		    countryFound = true;
		}
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	return countryInfo;
    }

    /**
     * Returns the text of the first child of the first descendant with this tag, or "" when the
     * tag, its child or the value is missing.
     */
    private String getTextContent(String tagName, Element element)
    {
	String responseStr = "";
	NodeList nodelist = element.getElementsByTagName(tagName);
	if (nodelist.getLength() > 0)
	{
	    Node tempNode = nodelist.item(0);
	    tempNode = tempNode.getFirstChild();
	    if (tempNode != null)
	    {
		responseStr = tempNode.getNodeValue();
		responseStr = (responseStr != null) ? responseStr : "";
	    }
	}
	return responseStr;
    }

    public void setMcc(String mcc)
    {
	this.mcc = mcc;
    }

    public String getMcc()
    {
	return mcc;
    }

}
