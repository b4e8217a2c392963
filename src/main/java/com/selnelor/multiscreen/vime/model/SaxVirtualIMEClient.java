/*
 * Converts between Action and its XML text for ActionClient. serialize builds the string by hand,
 * escaping every name, type and value. parse runs a SAX handler that creates the Action from its
 * start tag and adds each Argument when that argument's end tag closes.
 */
package com.selnelor.multiscreen.vime.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes an Action as XML and reads it back:
 * <pre>
 * &lt;Action id="4354" name="retEnableVirtualIME" responseFlag="no" responseId="0"&gt;
 *   &lt;Argument name="result" type="int"&gt;0&lt;/Argument&gt;
 * &lt;/Action&gt;
 * </pre>
 * An argument of type "int" reads back as an Integer, any other as its text.
 */
public class SaxVirtualIMEClient {

	public String serialize(Action action) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// SEND_TEXT is written as id 20481, and a String argument holding x&y is written as
		// x&amp;y.
		xml.append("<Action id=\"").append(action.getId())
				.append("\" name=\"").append(escape(action.getName()))
				.append("\" responseFlag=\"").append(escape(action.getResponseFlag()))
				.append("\" responseId=\"").append(action.getResponseId()).append("\">");
		for (Argument argument : action.getArgumentList()) {
			xml.append("<Argument name=\"").append(escape(argument.getName()))
					.append("\" type=\"").append(escape(argument.getType())).append("\">");
			// A null value gives an empty element, which parses back as an empty string, or fails
			// when the type is int.
			if (argument.getVaule() != null) {
				xml.append(escape(argument.getVaule().toString()));
			}
			xml.append("</Argument>");
		}
		return xml.append("</Action>").toString();
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the entities added after it are not escaped twice;
		// null becomes an empty string.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @throws Exception when the stream holds no well-formed Action.
	 */
	public Action parse(InputStream in) throws Exception {
		// A one-element array lets the anonymous handler pass the Action back to this method.
		final Action[] result = new Action[1];
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		parser.parse(in, new DefaultHandler() {
			private String argName = null;
			private String argType = null;
			private StringBuilder argText = null;

			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws IOException, SAXException {
				// never load external entities from network-supplied XML
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				if (qName.equals("Action")) {
					// A missing id or responseId makes parseInt throw NumberFormatException, and
					// parse fails; a second Action element replaces the first.
					result[0] = new Action(Integer.parseInt(attributes.getValue("id")),
							attributes.getValue("name"));
					result[0].setResponseFlag(attributes.getValue("responseFlag"));
					result[0].setResponseId(Integer.parseInt(attributes.getValue("responseId")));
				} else if (qName.equals("Argument")) {
					argName = attributes.getValue("name");
					argType = attributes.getValue("type");
					// SAX may split an element's text over several characters calls, so the text
					// is collected until the end tag.
					argText = new StringBuilder();
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (argText != null) {
					argText.append(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Arguments that come before any Action start tag are dropped.
				if (qName.equals("Argument") && result[0] != null) {
					// Spaces around an int are trimmed; any other text that is not a number throws
					// NumberFormatException out of parse.
					Object value = "int".equals(argType)
							? Integer.valueOf(argText.toString().trim()) : argText.toString();
					result[0].addArgument(new Argument(argName, argType, value));
					// Clearing argText makes text between arguments go unrecorded.
					argText = null;
				}
			}
		});
		if (result[0] == null) {
			throw new SAXException("no Action in the message");
		}
		return result[0];
	}
}
