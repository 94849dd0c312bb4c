package net.mellelor.decryptionoracle.decryption.xml;

import java.io.StringReader;
import java.io.StringWriter;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

/**
 * JAXB helpers. The XML is written without declaration and indentation, so that it is short
 * enough to be encrypted in one RSA block.
 */
public final class XMLUtils
{
	private XMLUtils() {
	}

	public static String marshalClassToXMLString(final Object object) {
		try {
			final Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			final StringWriter writer = new StringWriter();
			marshaller.marshal(object, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T unmarshalXml(final String xml, final Class<T> type) {
		try {
			return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml)));
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}
}
