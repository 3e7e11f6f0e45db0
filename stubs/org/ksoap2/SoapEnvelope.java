// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2-android is not served): a SOAP 1.1
// envelope that writes bodyOut and reads bodyIn, on the framework's XmlSerializer and
// XmlPullParser. Only the members the project calls.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /** Reads the envelope up to the Body and hands its first element to parseBody. */
    public void parse(XmlPullParser parser) throws Exception {
        // A Header element is skipped over here, unlike ksoap2, which reads its elements into
        // headerIn.
        while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("No SOAP Body");
        }
        parser.nextTag();
        parseBody(parser);
    }

    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    protected void parseBody(XmlPullParser parser) throws Exception {
    }
}
