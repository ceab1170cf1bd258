/*
 * SAX handler that dispatches elements to handlers registered by path or by name. Each start
 * pushes one end handler, possibly null, onto a stack, and endElement pops the one for its
 * element. Text is gathered only while the top handler is non-null, and is passed trimmed at the
 * element's end. Document end and fatal errors go to every registered document handler.
 */
package com.talnemex.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXParserSpb extends DefaultHandler {
	protected static final String TAG = "XmlParser";

	public interface XMLStartHandler {
		public XMLEndHandler startElement(Attributes attr);
	}
	public interface XMLEndHandler {
		public void endElement(String text) throws SAXException;
	}
	public interface XMLHandler extends XMLStartHandler, XMLEndHandler {
	}
	/**
	 * Returns itself from startElement, so one object handles both the start and the end of an
	 * element.
	 */
	public abstract static class XMLElementHandler implements XMLStartHandler, XMLEndHandler {
		@Override
		public XMLEndHandler startElement(Attributes attr) {
			return this;
		}
	}
	public interface XMLDocumentHandler {
		public void endDocument();
		public void fatalError(SAXParseException e);
	}

	protected static final String STR_EMPTY = "";
	protected final StringBuilder m_elementText = new StringBuilder();
	protected final StringBuilder m_qualifiedElementName = new StringBuilder();

	protected final ArrayList<XMLEndHandler> m_endHandlers =
		new ArrayList<XMLEndHandler>(8);
	/**
	 * Must be assigned by a subclass before parsing, since startElement reads it without a null
	 * check; keys are lower-case paths such as /root/item or bare names.
	 */
	protected HashMap<String, XMLStartHandler> m_xmlElements;

	protected final ArrayList<XMLDocumentHandler> m_documentHandlers =
		new ArrayList<XMLDocumentHandler>(8);

	@Override
	public void startElement(
		final String uri,
		String localName,
		final String qName,
		final Attributes attributes
	) throws SAXException {
		
		// Lower-casing makes lookups case-insensitive; the full path /root/item is tried before
		// the bare name item.
		localName = localName.toLowerCase();
		m_qualifiedElementName.append("/" + localName);
		XMLStartHandler startHandler =
			m_xmlElements.get(m_qualifiedElementName.toString());

		if (startHandler == null)
			startHandler = m_xmlElements.get(localName);
		// A null is pushed too, keeping the stack depth equal to the element depth.
		m_endHandlers.add(
			startHandler == null? null: startHandler.startElement(attributes)
		);
	}

	@Override
	public void characters(
		final char[] ch,
		final int start,
		final int length
	) throws SAXException {
		if (getEndHandler() != null) m_elementText.append(ch, start, length);
	}

	@Override
	public void endElement(
		final String uri,
		final String localName,
		final String name
	) throws SAXException {
		final XMLEndHandler endHandler = popEndHandler();

		if (endHandler != null) {
			endHandler.endElement(
				m_elementText.length() > 0? m_elementText.toString().trim(): STR_EMPTY
			);
		}
		// Text is cleared at every element end, so a handler gets only text collected since the
		// previous element closed.
		m_elementText.setLength(0);
		// Cuts the last /name segment: closing item turns /root/item back into /root.
		m_qualifiedElementName.delete(
			m_qualifiedElementName.length() - localName.length() - 1,
			m_qualifiedElementName.length()
		);
	}

	@Override
	public void fatalError(final SAXParseException e) {
		for (int i = 0, n = m_documentHandlers.size(); i < n; i++)
			m_documentHandlers.get(i).fatalError(e);
	}

	@Override
	public void endDocument() {
		for (int i = 0, n = m_documentHandlers.size(); i < n; i++)
			m_documentHandlers.get(i).endDocument();
	}

	protected XMLEndHandler getEndHandler() {
		final int iLast = m_endHandlers.size() - 1;
		return iLast >= 0? m_endHandlers.get(iLast): null;
	}

	protected XMLEndHandler popEndHandler() {
		final int iLast = m_endHandlers.size() - 1;
		return iLast >= 0? m_endHandlers.remove(iLast): null;
	}
}
