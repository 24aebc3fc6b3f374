/*
 * Builds an XMLDocument from a country-configuration XML stream read by a SAX parser. One boolean
 * flag per element records which element is open: startElement sets it and creates a fresh
 * Country, Region or RE bean where one begins, characters routes the element's text to the
 * matching setter, and endElement clears the flag and attaches the finished bean to its parent.
 * Countries collect their InLand and Abroad RE lists, and regions take their RE entries by the
 * enclosing RegionInLand or RegionAbroad. getParsedXMLDocument returns the result, whose country
 * list is filled only when the closing VPConfig tag is reached.
 */
package com.zaldatia.utils.country;

import android.util.Log;

import com.zaldatia.data.beans.country.Country;
import com.zaldatia.data.beans.country.RE;
import com.zaldatia.data.beans.country.Region;
import com.zaldatia.data.beans.country.XMLDocument;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CountryXMLHandler extends DefaultHandler{
	/**
	 * Each flag is true only between its element's start and end tags; characters tests them in a
	 * fixed order, so text inside an RE nested in InLand goes to the RE setters, not the InLand
	 * branch.
	 */
	private boolean in_xml				 = false;
	private boolean in_version			 = false;
	private boolean in_country           = false;
	private boolean in_name              = false;
	private boolean in_an                = false;
	private boolean in_sn                = false;
	private boolean in_carabian          = false;
	private boolean in_dataroaming       = false;
	private boolean in_sc                = false;
	private boolean in_cc                = false;
	private boolean in_mcc               = false;
	private boolean in_re                = false;
	private boolean in_re_type           = false;
	private boolean in_re_pattern        = false;
	private boolean in_re_allowed        = false; 
	private boolean in_min_length        = false;
	private boolean in_region			 = false;
	private boolean in_region_name       = false;
	private boolean in_region_an         = false;
	private boolean in_region_sn         = false;
	private boolean in_region_min_length = false;
	private boolean in_region_re		 = false;
	private boolean in_region_re_type	 = false;
	private boolean in_region_re_pattern = false;
	private boolean in_region_re_allowed = false;
	private boolean in_default_country_mcc = false;
	private boolean in_in_land			   = false;
	private boolean in_abroad			   = false;
	private boolean in_region_in_land	   = false;
	private boolean in_region_abroad	   = false;
	private boolean inGsmTerminationOverData = false;
	private boolean in_country_prefix	= false;
	
	/**
	 * Filled with one Country per closing Country tag and handed to the document at the closing
	 * VPConfig tag.
	 */
	Vector<Country> countryVector = new Vector<Country>();
	/**
	 * Created fresh at each Country start and filled by RE end tags met while InLand is open; the
	 * Abroad list works the same way.
	 */
	Vector<RE> inLandREs = null;
	Vector<RE> abroadREs = null;
	XMLDocument document = new XMLDocument();
	
	/**
	 * The country being built; non-null only between its Country tags, so MCC, Region and
	 * country-field text outside a Country would reach a null bean.
	 */
	Country country = null;
	
	Region region = null;
	
	/**
	 * The RE being built and its pattern buffer; both are replaced at each RE or Pattern start
	 * tag.
	 */
	RE re = null;
	StringBuilder buf = null;
	/**
	 * Region-level counterparts of re and buf, used by RegionRE and REPattern.
	 */
	RE regionRE = null;
	StringBuilder regbuf = null;
	/** The text of the element being read, as far as the parser has delivered it. */
	StringBuilder text = new StringBuilder();
	
	@Override
	public void startDocument() throws SAXException {
		//this is called when the document processing starts
		Log.i("Document Open", "Successful");
	}
	
	@Override
	public void endDocument() throws SAXException {
		//this is called by the parser when the document processing is completed
		Log.i("Document Close", "Successful");
	}
	
	@Override
	public void startElement(String namespaceURI, String tagName, String qName,Attributes atts) throws SAXException{
		// Cleared at every start tag so the text holds only the new element; whitespace between
		// tags is appended too but is dropped at the next start tag.
		text.setLength(0);
		if (tagName.equals("VPConfig")) {
			//this is the root node
			in_xml = true;
		} else if(tagName.equals("Version")){
			in_version = true;
		} else if (tagName.equals("Country")) {
			in_country = true;
			country	   = new Country();
			
			
			// New lists per country, so REs of one country never land in the next.
			inLandREs  = new Vector<RE>();
			abroadREs  = new Vector<RE>();
		} else if (tagName.equals("Name")) {
			in_name = true;
		} else if (tagName.equals("AN")) {
			in_an = true;
		} else if (tagName.equals("SN")) {
			in_sn = true;
		} else if (tagName.equals("SC")) {
			in_sc = true;
		} else if (tagName.equals("CC")) {
			in_cc = true;
		} else if (tagName.equals("MCC")) {
			in_mcc = true;
		} else if (tagName.equals("Carabian")) {
			in_carabian = true;
		} else if (tagName.equals("DataRoaming")) {
			in_dataroaming = true;
		} else if (tagName.equals("RE")){
			in_re 		= true;
			re			= new RE();
		} else if (tagName.equals("Type")){
			in_re_type = true;
		} else if (tagName.equals("Pattern")){
			// A fresh buffer per Pattern, so text from the previous pattern does not carry over.
			buf = new StringBuilder();
			in_re_pattern = true;
		} else if (tagName.equals("Allow")){
			in_re_allowed = true;
		} else if (tagName.equals("MinLength")){
			in_min_length = true;
		} else if (tagName.equals("Region")){
			in_region = true;
			region	  = new Region();
		} else if (tagName.equals("RegionName")){
			in_region_name = true;
		} else if (tagName.equals("RegionMinLength")){
			in_region_min_length = true;
		} else if (tagName.equals("RegionAN")){
			in_region_an = true;
		} else if (tagName.equals("RegionSN")){
			in_region_sn = true;
		} else if (tagName.equals("RegionRE")){
			in_region_re  = true;
			regionRE	  = new RE();
		} else if (tagName.equals("REType")){
			in_region_re_type = true;
		} else if (tagName.equals("REPattern")){
			regbuf = new StringBuilder();
			in_region_re_pattern = true;
		} else if (tagName.equals("REAllow")){
			in_region_re_allowed = true;
		} else if (tagName.equals("DefaultCountryMCC")){
			in_default_country_mcc = true;
		} else if (tagName.equals("InLand")){
			in_in_land = true;
		} else if (tagName.equals("Abroad")){
			in_abroad = true;
		} else if (tagName.equals("RegionInLand")){
			in_region_in_land = true;
		} else if (tagName.equals("RegionAbroad")){
			in_region_abroad = true;
		}else if (tagName.equals("GSMTerminationOver3G")){
			inGsmTerminationOverData = true;
		}else if(tagName.equals("Prefix")){
			in_country_prefix = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String tagName, String qName) throws SAXException{
		// The country list reaches the document only here, so a parse that stops earlier leaves
		// the document without it.
		if (tagName.equals("VPConfig")) {
			in_xml = false;
			//this is the end of the xml
			document.setCountryVector(countryVector);
		} else if(tagName.equals("Version")){
			in_version = false;
		} else if (in_in_land && tagName.equals("RE")){
			in_re = false;
			inLandREs.add(re);
			re 	  = null;
		} else if (in_abroad && tagName.equals("RE")){
			in_re = false;
			abroadREs.add(re);
			re 	  = null;
		} else if (tagName.equals("Type")){
			in_re_type = false;
		}else if (tagName.equals("Pattern")){
			// The pattern is set once, at the end tag, from all collected chunks, because a parser
			// may split one text node across several characters calls.
			re.setPattern(buf.toString());
			buf = null;
			in_re_pattern = false;
		} else if (tagName.equals("Allow")){
			in_re_allowed = false;
		} else if (tagName.equals("Country")) {
			in_country = false;
			
			//inserting REs into the country model
			country.setCountryInLandREs(inLandREs);
			country.setCountryAbroadREs(abroadREs);
			
			// The country is added to the list before the check, so a failing isInit throws a
			// SAXException that ends the parse before VPConfig closes.
			countryVector.add(country);
			
			
			if(!country.isInit()){
				throw new SAXException("endElement(...) some country data is missing");
			}
			
			// Clearing these means any country data outside a Country element now meets null
			// references.
			country = null;
			
			inLandREs = null;
			abroadREs = null;
		} else if (tagName.equals("Name")) {
			in_name = false;
		} else if (tagName.equals("AN")) {
			in_an = false;
		} else if (tagName.equals("SN")) {
			in_sn = false;
		} else if (tagName.equals("SC")) {
			in_sc = false;
		} else if (tagName.equals("CC")) {
			in_cc = false;
		} else if (tagName.equals("MCC")) {
			// The MCC is read from the full element text at the end tag, so each MCC element adds
			// exactly one entry even when its text arrives in several chunks.
			country.addCountryMCC(text.toString());
			in_mcc = false;
		} else if (tagName.equals("Carabian")) {
			in_carabian = false;
		} else if (tagName.equals("DataRoaming")) {
			in_dataroaming = false;
		}  else if (tagName.equals("MinLength")){
			in_min_length = false;
		} else if (tagName.equals("Region")){
			// A closing Region tag hands the finished region to the country currently being built.
			country.addCountryRegion(region);
			region = null;
			in_region = false;
		} else if (tagName.equals("RegionName")){
			in_region_name = false;
		} else if (tagName.equals("RegionAN")){
			in_region_an = false;
		} else if (tagName.equals("RegionSN")){
			in_region_sn = false;
		} else if (tagName.equals("RegionMinLength")){
			in_region_min_length = false;
		} else if (in_region_in_land && tagName.equals("RegionRE")){
			region.addRegionInLandRE(regionRE);
			regionRE = null;
			in_region_re = false;
		}else if (in_region_abroad && tagName.equals("RegionRE")){
			region.addRegionAbroadRE(regionRE);
			regionRE = null;
			in_region_re = false;
		} else if (tagName.equals("REType")){
			in_region_re_type = false;
		} else if (tagName.equals("REPattern")){
			regionRE.setPattern(regbuf.toString());
			regbuf = null;
			in_region_re_pattern = false;
		} else if (tagName.equals("REAllow")){
			in_region_re_allowed = false;
		} else if (tagName.equals("DefaultCountryMCC")){
			in_default_country_mcc = false;
		} else if (tagName.equals("InLand")){
			in_in_land = false;
		} else if (tagName.equals("Abroad")){
			in_abroad = false;
		} else if (tagName.equals("RegionInLand")){
			in_region_in_land = false;
		} else if (tagName.equals("RegionAbroad")){
			in_region_abroad = false;
		} else if (tagName.equals("GSMTerminationOver3G")){
			inGsmTerminationOverData = false;
		} else if(tagName.equals("Prefix")){
			in_country_prefix = false;
		}
	}
	
	@Override
	public void characters(char str[], int start, int length){
		
		// Pattern and REPattern collect their chunks in buffers and MCC is added at its end tag;
		// every other field's setter gets the element's text so far with each chunk, so the last
		// chunk sets the whole text.
		String data = text.append(str, start, length).toString();
		// Only "N" in any case turns allowed off; for example "n" gives false, and "Y" or "yes"
		// give true.
		if(in_re_allowed){
			re.setAllowed(!(data.equalsIgnoreCase("N")));
		} else if (in_re_pattern) {
			// Only the new chunk is copied into the pattern buffer, unlike the other branches,
			// which take the whole text so far.
			for(int i = start; i < start + length; i++){
				buf.append(str[i]);
			}
		} else if(in_re_type) {
			re.setType(data);
		} else if (in_name) {
			country.setCountryName(data);
		} else if(in_an){
			country.setCountryAN(data);
		} else if(in_sn){
			country.setCountrySN(data);
		} else if(in_sc){
			country.setCountrySC(data);
		} else if(in_cc){
			country.setCountryCC(data);
		} else if(in_mcc){
			// added whole at its end tag, as a list item must be added once
		} else if(in_carabian){
			// Only "0" means false here and for DataRoaming; for example "1" or "true" gives true.
			country.setIsCarabian(!(data.equalsIgnoreCase("0")));
		} else if(in_dataroaming){
			country.setIsDataRoamingAllowed(!(data.equalsIgnoreCase("0")));
		} else if(in_version){
			document.setXMLVersion(data);
		} else if(in_min_length){
			country.setMinLength(data);
		} else if(in_region_name){
			region.setRegionName(data);
		} else if(in_region_min_length){
			region.setRegionMinLength(data);
		} else if(in_region_re_allowed){
			regionRE.setAllowed(!(data.equalsIgnoreCase("N")));
		} else if (in_region_re_type){
			regionRE.setType(data);
		} else if (in_region_re_pattern) {
			for(int i = start; i < start + length; i++){
				regbuf.append(str[i]);
			}
		} else if(in_region_an){
			region.setRegionAN(data);
		} else if(in_region_sn){
			region.setRegionSN(data);
		} else if(in_default_country_mcc){
			document.setDefaultCountryMCC(data);
		} else if(!in_in_land && !in_abroad ){
			if(inGsmTerminationOverData){
				// Only "y" in any case gives true; for example "n" or "1" gives false.
				country.setAllowedGsmTerminationOverDataNetwork(data.equalsIgnoreCase("y")?true:false);
			} else if(in_country_prefix){
				// The text is split at each comma, so "x,y" gives two prefixes; empty text sets
				// null instead of an empty array.
				country.setPrefixes(data.length()>0?data.split("[,]"):null);
			}
		}
	}
	
	/**
	 * Valid after parsing has finished; before the closing VPConfig tag the document lacks its
	 * country list.
	 */
	public XMLDocument getParsedXMLDocument(){
		return document;
	}
}
