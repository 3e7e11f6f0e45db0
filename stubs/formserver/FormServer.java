/*
 * Stand-in for the company's form server (the real SOAP backend can't be had here): a small SOAP
 * 1.1 server on 127.0.0.1 that answers the operations the app calls (mobile.asmx and
 * ssoAzureAD.asmx) from its own store. Companies, users, templates and assigned drafts come from
 * store.xml beside this file; forms sent by the app are kept as they come, with their states and
 * attachments. Every reply is computed from the store and the request. JDK only.
 *
 * Start: java -cp target/classes formserver.FormServer PORT [stubs/formserver/store.xml]
 */
package formserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class FormServer {
    public static final String DEFAULT_STORE = "stubs/formserver/store.xml";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String[] READ_FORMATS = {DATE_FORMAT, "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd"};

    private final HttpServer http;
    private final Document store;
    private final DocumentBuilder builder;
    /** Attachments by server form id: file name to base64 data. */
    private final Map<String, Map<String, String>> attachments = new HashMap<>();
    private int nextId = 1000;

    public static void main(String[] args) throws Exception {
        FormServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : new File(DEFAULT_STORE));
        System.out.println("Form server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static FormServer start(int port, File storeFile) throws Exception {
        return new FormServer(port, storeFile);
    }

    private FormServer(int port, File storeFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        store = builder.parse(storeFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        byte[] body;
        try {
            synchronized (this) {
                Document request = builder.parse(exchange.getRequestBody());
                Element call = firstChild(child(request.getDocumentElement(), "Body"));
                body = write(answer(call));
            }
        } catch (Exception e) {
            status = 500;
            body = ("<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode>"
                    + "<faultstring>" + e + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    /** Builds the reply envelope for one call: {op}Response/{op}Result. */
    private Document answer(Element call) {
        String op = call.getLocalName();
        Document reply = builder.newDocument();
        Element envelope = reply.createElementNS(SOAP_NS, "soap:Envelope");
        reply.appendChild(envelope);
        Element response = reply.createElementNS(call.getNamespaceURI(), op + "Response");
        envelope.appendChild(reply.createElementNS(SOAP_NS, "soap:Body")).appendChild(response);
        Element result = reply.createElementNS(call.getNamespaceURI(), op + "Result");
        response.appendChild(result);

        if (op.equals("GetCompanyInfo")) {
            Element company = companyOfToken(text(call, "token"));
            if (company != null) {
                result.setTextContent(company.getAttribute("codigo"));
            } else {
                add(result, "codigo", "-1");
            }
            return reply;
        }
        Element company = find("empresa", "codigo", text(call, "empresa"));
        Element user = company == null ? null : authenticate(company, text(call, "usuario"), text(call, "password"));
        if (user == null) {
            add(result, "codigo", "-1");
            add(result, "mensaje", "Invalid company, user or password");
            return reply;
        }
        String companyCode = company.getAttribute("codigo");
        String userId = text(user, "id");
        String error = null;
        switch (op) {
            case "comprobarUsuario":
                copyChildren(user, result);
                copyChildren(company, add(result, "empresa", null));
                break;
            case "recuperarPlantillas":
            case "recuperarPlantillasConBorrador": {
                Date since = parseDate(text(call, "ultimaActualizacion"));
                Set<String> draftTemplates = new LinkedHashSet<>();
                for (Element form : forms(companyCode, userId, "7")) draftTemplates.add(text(form, "idPlantilla"));
                List<Element> list = new ArrayList<>();
                for (Element template : elements(store.getDocumentElement(), "plantilla")) {
                    boolean wanted = op.equals("recuperarPlantillas") ? "true".equals(text(template, "activo"))
                            : draftTemplates.contains(text(template, "id"));
                    if (template.getAttribute("empresa").equals(companyCode) && wanted
                            && parseDate(text(template, "fecha")).after(since)) list.add(template);
                }
                addList(result, "ListaPlantillas", list, "fecha");
                break;
            }
            case "recuperarPlantillasByIDs": {
                Set<String> ids = new LinkedHashSet<>();
                for (Element id : elements(child(call, "listaIDsPlantilla"), null)) ids.add(id.getTextContent().trim());
                List<Element> list = new ArrayList<>();
                for (String id : ids) {
                    Element template = template(companyCode, id);
                    if (template != null) list.add(template);
                }
                addList(result, "ListaPlantillas", list, null);
                break;
            }
            case "recuperarBorradores":
                addForms(result, call, forms(companyCode, userId, "7", "2"));
                break;
            case "recuperarFormulariosCompletados":
                addForms(result, call, forms(companyCode, userId, "1", "4", "5", "6"));
                break;
            case "recuperarPendientesEnvioFirmar":
                addForms(result, call, forms(companyCode, userId, "9"));
                break;
            case "crearFormulario":
                error = createForm(child(call, "formulario"), companyCode, userId, result);
                break;
            case "cambiarEstadoFormulario": {
                Element form = form(companyCode, userId, text(call, "idFormulario"));
                if (form == null) {
                    error = "Unknown form " + text(call, "idFormulario");
                } else {
                    setState(form, text(call, "idEstado"));
                }
                break;
            }
            case "subirAdjunto": {
                Element file = child(call, "adjunto");
                Element form = form(companyCode, userId, text(file, "idFormulario"));
                if (form == null) {
                    error = "Unknown form " + text(file, "idFormulario");
                } else {
                    attachments.computeIfAbsent(text(form, "id"), k -> new HashMap<>())
                            .put(text(file, "nombreAdjunto"), text(file, "datos").replaceAll("\\s", ""));
                    if ("true".equals(text(file, "esUltimoAdjunto"))) setState(form, text(file, "idEstadoDestino"));
                }
                break;
            }
            case "accionesEspeciales":
                error = specialAction(child(call, "formulario"), text(call, "NombreCampoPulsado"), companyCode, result);
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
        add(result, "codigo", error == null ? "0" : "-500");
        add(result, "mensaje", error == null ? "" : error);
        return reply;
    }

    /** A user by login and password, or (empty login) by the e-mail of a sign-in token of the company's tenant. */
    private Element authenticate(Element company, String login, String password) {
        for (Element user : elements(store.getDocumentElement(), "usuario")) {
            if (!user.getAttribute("empresa").equals(company.getAttribute("codigo"))) continue;
            if (!login.isEmpty() && login.equals(user.getAttribute("login")) && password.equals(user.getAttribute("password"))) {
                return user;
            }
            if (login.isEmpty() && company.equals(companyOfToken(password))
                    && text(user, "email").equalsIgnoreCase(claim(password, "preferred_username"))) {
                return user;
            }
        }
        return null;
    }

    private Element companyOfToken(String token) {
        String tenant = claim(token, "tid");
        return tenant.isEmpty() ? null : find("empresa", "tenant", tenant);
    }

    /** A string claim of a JWT's payload (the signature is not checked by this stand-in). */
    private static String claim(String token, String name) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) return "";
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(payload);
            return m.find() ? m.group(1) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private String createForm(Element sent, String companyCode, String userId, Element result) {
        Element template = template(companyCode, text(sent, "idPlantilla"));
        if (template == null) return "Unknown template " + text(sent, "idPlantilla");
        String id = text(sent, "id");
        Element form = id.equals("-1") ? null : form(companyCode, userId, id);
        if (!id.equals("-1") && form == null) return "Unknown form " + id;
        if (form != null && "2".equals(text(form, "estado"))) return "The form was cancelled";
        Element fields = child(sent, "Campos");
        if (fields == null && form != null) fields = child(form, "Campos");
        String state = text(sent, "estado");
        if (!state.equals("7")) {
            for (Element field : elements(template, "campo")) {
                if ("true".equals(text(field, "esObligatorio")) && values(fields, text(field, "nombre")).isEmpty()) {
                    return "Field " + text(field, "nombre") + " is required";
                }
            }
        }
        Element stored = (Element) store.importNode(sent, true);
        if (form != null) {
            if (child(stored, "Campos") == null && fields != null) stored.appendChild(fields.cloneNode(true));
            store.getDocumentElement().replaceChild(stored, form);
        } else {
            store.getDocumentElement().appendChild(stored);
            id = String.valueOf(nextId++);
        }
        stored.setAttribute("empresa", companyCode);
        stored.setAttribute("usuario", userId);
        set(stored, "id", id);
        String transaction = "T" + (nextId++);
        set(stored, "idTransaccion", transaction);
        setState(stored, state);
        add(result, "RespuestaConcreta", id);
        add(result, "idFormulario", id);
        add(result, "idTransaccion", transaction);
        add(result, "camposModificados", null);
        return null;
    }

    /** The button's action from the template: fills "destino" with the customer of the code in "origen". */
    private String specialAction(Element sent, String button, String companyCode, Element result) {
        Element template = template(companyCode, text(sent, "idPlantilla"));
        Element action = null;
        for (Element a : template == null ? new ArrayList<Element>() : elements(template, "accion")) {
            if (a.getAttribute("boton").equals(button)) action = a;
        }
        add(result, "idFormulario", text(sent, "id"));
        Element changed = add(result, "camposModificados", null);
        if (action == null) return "No action for " + button;
        List<String> codes = values(child(sent, "Campos"), action.getAttribute("origen"));
        String code = codes.isEmpty() ? "" : codes.get(0);
        Element customer = null;
        for (Element c : elements(store.getDocumentElement(), "cliente")) {
            if (c.getAttribute("empresa").equals(companyCode) && c.getAttribute("codigo").equals(code)) customer = c;
        }
        Element field = add(changed, "Campo", null);
        add(field, "nombre", action.getAttribute("destino"));
        add(field, "ModoEdicion", customer == null ? "1" : "0");
        add(add(field, "valores", null), "string", customer == null ? "" : customer.getTextContent().trim());
        return customer == null ? "Unknown customer " + code : null;
    }

    /** Forms changed after the date the client sent, with the stored attachments put back in their values. */
    private void addForms(Element result, Element call, List<Element> forms) {
        Date since = parseDate(text(call, "ultimaActualizacion"));
        List<Element> list = new ArrayList<>();
        for (Element form : forms) {
            if (!parseDate(form.getAttribute("modificado")).after(since)) continue;
            Element copy = (Element) form.cloneNode(true);
            Map<String, String> files = attachments.get(text(form, "id"));
            Element template = template(form.getAttribute("empresa"), text(form, "idPlantilla"));
            for (Element field : files == null ? new ArrayList<Element>() : elements(child(copy, "Campos"), null)) {
                boolean attachment = "117".equals(fieldDef(template, text(field, "nombre"), "tipoTexto"));
                for (Element value : elements(child(field, "valores"), null)) {
                    String data = files.get(value.getTextContent());
                    if (data != null) value.setTextContent(attachment ? value.getTextContent() + "|" + data : data);
                }
            }
            list.add(copy);
        }
        addList(result, "ListaFormularios", list, "@modificado");
    }

    /** Appends the list and UltimaModificacion, the newest date of its items ("" when empty). */
    private void addList(Element result, String name, List<Element> items, String dateKey) {
        Element list = add(result, name, null);
        Date newest = null;
        for (Element item : items) {
            Element copy = add(list, item.getLocalName(), null);
            copyChildren(item, copy);
            if (dateKey != null) {
                Date date = parseDate(dateKey.startsWith("@") ? item.getAttribute(dateKey.substring(1)) : text(item, dateKey));
                if (newest == null || date.after(newest)) newest = date;
            }
        }
        if (dateKey != null) add(result, "UltimaModificacion", newest == null ? "" : format(newest));
    }

    private List<Element> forms(String companyCode, String userId, String... states) {
        List<Element> list = new ArrayList<>();
        for (Element form : elements(store.getDocumentElement(), "formulario")) {
            if (form.getAttribute("empresa").equals(companyCode) && form.getAttribute("usuario").equals(userId)
                    && List.of(states).contains(text(form, "estado"))) list.add(form);
        }
        return list;
    }

    private Element form(String companyCode, String userId, String id) {
        for (Element form : forms(companyCode, userId, "1", "2", "3", "4", "5", "6", "7", "9")) {
            if (text(form, "id").equals(id)) return form;
        }
        return null;
    }

    private Element template(String companyCode, String id) {
        for (Element template : elements(store.getDocumentElement(), "plantilla")) {
            if (template.getAttribute("empresa").equals(companyCode) && text(template, "id").equals(id)) return template;
        }
        return null;
    }

    private static String fieldDef(Element template, String fieldName, String key) {
        for (Element field : template == null ? new ArrayList<Element>() : elements(template, "campo")) {
            if (text(field, "nombre").equals(fieldName)) return text(field, key);
        }
        return "";
    }

    /** The non-empty values of one field in a Campos list. */
    private static List<String> values(Element fields, String name) {
        List<String> list = new ArrayList<>();
        for (Element field : fields == null ? new ArrayList<Element>() : elements(fields, null)) {
            if (!text(field, "nombre").equals(name)) continue;
            for (Element value : elements(child(field, "valores"), null)) {
                if (!value.getTextContent().trim().isEmpty()) list.add(value.getTextContent().trim());
            }
        }
        return list;
    }

    private void setState(Element form, String state) {
        set(form, "estado", state);
        form.setAttribute("modificado", format(new Date()));
    }

    private Element find(String tag, String attribute, String value) {
        for (Element e : elements(store.getDocumentElement(), tag)) {
            if (e.getAttribute(attribute).equals(value)) return e;
        }
        return null;
    }

    private static Date parseDate(String text) {
        for (String pattern : READ_FORMATS) {
            try {
                return new SimpleDateFormat(pattern).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return new Date(0);
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    // --- DOM helpers: children by local name, namespaces ignored ---

    /** Element children, all or those with the local name given, searched through the whole subtree when named. */
    private static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        if (name != null) {
            org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", name);
            for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        for (Element e : elements(parent, null)) {
            if (name.equals(e.getLocalName())) return e;
        }
        return null;
    }

    private static Element firstChild(Element parent) {
        return elements(parent, null).get(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    private static void set(Element parent, String name, String text) {
        Element e = child(parent, name);
        if (e == null) e = add(parent, name, null);
        e.setTextContent(text);
    }

    private static void copyChildren(Element from, Element to) {
        for (Element e : elements(from, null)) {
            if (!e.getLocalName().equals("accion")) to.appendChild(copy(e, to));
        }
    }

    /** A copy of an element in the target's document and namespace, children included. */
    private static Element copy(Element e, Element target) {
        Element c = target.getOwnerDocument().createElementNS(target.getNamespaceURI(), e.getLocalName());
        List<Element> children = elements(e, null);
        if (children.isEmpty()) c.setTextContent(e.getTextContent().trim());
        for (Element child : children) c.appendChild(copy(child, c));
        return c;
    }

    private static byte[] write(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}
