// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android is not
// served): writes a SoapObject as the request (one element per property, nested SoapObjects as
// nested elements) and reads the reply as SoapObjects (elements with children, an empty element
// as "anyType") and SoapPrimitives (text). Only the members the project calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the parameters are written in the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first element of the reply ({op}Result): a SoapObject, or a SoapPrimitive for a plain value. */
    public Object getResponse() throws IOException {
        // An empty reply throws here, and a reply with several parts gives only the first. ksoap2
        // returns null for an empty reply, a Vector of all the parts for several, and throws a
        // Fault body as a SoapFault.
        if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0) {
            throw new IOException("Empty SOAP reply");
        }
        SoapObject body = (SoapObject) bodyIn;
        return body.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject call = (SoapObject) bodyOut;
        writer.startTag(call.getNamespace(), call.getName());
        writeProperties(writer, call, dotNet ? call.getNamespace() : "");
        writer.endTag(call.getNamespace(), call.getName());
    }

    private void writeProperties(XmlSerializer writer, SoapObject object, String namespace) throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            Object value = object.getProperty(i);
            writer.startTag(namespace, object.getPropertyName(i));
            if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value, namespace);
            } else if (value != null) {
                writer.text(value.toString());
            }
            writer.endTag(namespace, object.getPropertyName(i));
        }
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws Exception {
        bodyIn = read(parser);
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private Object read(XmlPullParser parser) throws Exception {
        // Attributes are not read, so an element marked xsi:nil comes back as an empty SoapObject
        // rather than the null that ksoap2 gives.
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) object = new SoapObject(namespace, name);
                String childName = parser.getName();
                object.addProperty(childName, read(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new IOException("Unexpected end of the SOAP reply");
            }
        }
        if (object != null) return object;
        if (text.length() == 0) return new SoapObject();
        return new SoapPrimitive(namespace, name, text.toString());
    }
}
