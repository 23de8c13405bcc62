package zero.cli.tasks.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorParser;
import org.apache.ivy.util.FileUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.repo.management.Publication;

/**
 * Reads and edits Ivy module files (config/ivy.xml) as DOM documents: the module's
 * &lt;info organisation module revision&gt;, its &lt;configurations&gt;, &lt;publications&gt; and
 * &lt;dependencies&gt;.
 */
public final class IvyUtils {

    /**
     * Only static helpers; no instances.
     */
    private IvyUtils() {
    }

    /**
     * The schema ivy files are checked against: ivy/ivy.xsd of the config home if there is one,
     * else the schema inside Ivy.
     *
     * @throws FileNotFoundException if there is no schema
     */
    public static URL getIvySchema(File zeroHome) throws IOException {
        // Example: the config home's ivy/ivy.xsd. A schema placed there replaces the one shipped
        // with Ivy.
        File schema = ToolsUtils.createFile(Manager.getConfigHome(zeroHome), "ivy", "ivy.xsd");
        if (schema.exists()) {
            return schema.toURI().toURL();
        }
        // Looked up next to XmlModuleDescriptorParser, that is in its package on the classpath.
        URL url = XmlModuleDescriptorParser.class.getResource("ivy.xsd");
        if (url == null) {
            throw new FileNotFoundException("ivy.xsd");
        }
        return url;
    }

    /**
     * Plain read with no schema check; see ToolsUtils.readDocument.
     */
    public static Document getDocument(File file) throws SAXException, ParserConfigurationException, IOException {
        return ToolsUtils.readDocument(file);
    }

    /**
     * Reads an XML file and, when a schema is given, checks it against the schema.
     *
     * @param schema the schema, or null for no check
     * @throws SAXException the first error the check found
     */
    public static Document getDocument(File file, URL schema)
            throws SAXException, ParserConfigurationException, IOException {
        if (schema == null) {
            return getDocument(file);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // External entities are not loaded while validating, as in ToolsUtils.readDocument.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema));
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Errors are collected by the handler instead of stopping the parse. The first fatal error
        // is thrown ahead of the first plain error. Warnings never fail the read.
        ZeroErrorHandler errors = new ZeroErrorHandler();
        builder.setErrorHandler(errors);
        // The file URI is the system id, so the parser opens the file itself and relative
        // references resolve against its folder.
        Document document = builder.parse(new InputSource(file.toURI().toString()));
        if (errors.isFatalError()) {
            throw errors.getFatalSaxParseException().get(0);
        }
        if (errors.isError()) {
            throw errors.getErrorSaxParseException().get(0);
        }
        return document;
    }

    public static String getModuleName(Document doc) throws CliException {
        // Uses DOM getAttribute, so a missing attribute gives an empty string, not null. A missing
        // <info> raises CliException.
        return getInfo(doc).getAttribute("module");
    }

    public static String getModuleName(File ivyFile) throws SAXException, ParserConfigurationException, IOException,
            CliException {
        return getModuleName(getDocument(ivyFile));
    }

    public static String getOrganization(Document doc) throws CliException {
        return getInfo(doc).getAttribute("organisation");
    }

    public static String getRevision(Document doc) throws CliException {
        return getInfo(doc).getAttribute("revision");
    }

    public static String getRevision(File ivyFile) throws SAXException, ParserConfigurationException, IOException,
            CliException {
        return getRevision(getDocument(ivyFile));
    }

    /**
     * @return the module itself as org:module:revision
     */
    public static Dependency getModule(Document doc) throws CliException {
        // Organisation, module and revision are read one by one. Any of them may be empty when the
        // attribute is absent.
        return new Dependency(getOrganization(doc), getModuleName(doc), getRevision(doc));
    }

    /**
     * The module's publications, one per &lt;publications&gt;/&lt;artifact&gt;; attributes that are absent
     * are null.
     */
    public static Publication[] getPublications(Document doc) {
        List<Publication> result = new ArrayList<Publication>();
        // A file without <publications> gives an empty array. Only direct <artifact> children
        // count.
        for (Element artifact : getChildren(getChild(doc.getDocumentElement(), "publications"), "artifact")) {
            result.add(new Publication(attribute(artifact, "type"), attribute(artifact, "name"),
                    attribute(artifact, "conf"), attribute(artifact, "ext")));
        }
        return result.toArray(new Publication[result.size()]);
    }

    public static Publication[] getPublications(File ivyFile)
            throws SAXException, ParserConfigurationException, IOException {
        return getPublications(getDocument(ivyFile));
    }

    /**
     * The artifacts the module publishes, as dependencies of the module's organisation and revision
     * named after the artifact (empty when the artifact takes the module's name), with the artifact
     * type as Ivy type.
     */
    public static Dependency[] getArtifacts(Document doc) throws CliException {
        List<Dependency> result = new ArrayList<Dependency>();
        for (Publication pub : getPublications(doc)) {
            // An artifact without a name gets the empty name; setPublications then writes it back
            // with no name attribute.
            Dependency dep = new Dependency(getOrganization(doc), pub.name == null ? "" : pub.name, getRevision(doc));
            dep.setIvyType(pub.type);
            result.add(dep);
        }
        return result.toArray(new Dependency[result.size()]);
    }

    /**
     * The configurations the module declares, by name.
     */
    public static List<Configuration> getConfigurations(Document doc) {
        List<Configuration> result = new ArrayList<Configuration>();
        for (Element conf : getChildren(getChild(doc.getDocumentElement(), "configurations"), "conf")) {
            // A <conf> without a name gives a Configuration named by the empty string. Other
            // attributes such as visibility and extends are not carried over.
            result.add(new Configuration(conf.getAttribute("name")));
        }
        return result;
    }

    /**
     * Replaces the dependencies of an ivy file.
     */
    public static void setDependencies(File ivyFile, Dependency[] dependencies) throws Exception {
        Document doc = getDocument(ivyFile);
        // An absent <dependencies> section is appended at the end of the module.
        Element parent = replaceSection(doc, "dependencies", null);
        for (Dependency dep : dependencies) {
            Element element = doc.createElement("dependency");
            element.setAttribute("org", dep.getOrg());
            element.setAttribute("name", dep.getName());
            element.setAttribute("rev", dep.getRevision());
            // Entries are written in array order. Attributes other than org, name and rev are not
            // written, so a dependency's conf mapping is lost on rewrite.
            parent.appendChild(element);
        }
        // The whole file is rewritten, including whitespace and indentation.
        write(ivyFile, doc);
    }

    /**
     * Sets the module name in the &lt;info&gt; of an ivy file.
     */
    public static void setModuleName(File ivyFile, String moduleName) throws Exception {
        Document doc = getDocument(ivyFile);
        getInfo(doc).setAttribute("module", moduleName);
        write(ivyFile, doc);
    }

    /**
     * Replaces the publications of an ivy file; null fields are left out, so an artifact without a
     * name takes the module's name.
     */
    public static void setPublications(File ivyFile, Publication[] publications) throws Exception {
        Document doc = getDocument(ivyFile);
        // An absent <publications> goes before <dependencies>, which keeps the element order the
        // Ivy schema requires.
        Element parent = replaceSection(doc, "publications", "dependencies");
        for (Publication pub : publications) {
            Element element = doc.createElement("artifact");
            setAttribute(element, "name", pub.name);
            setAttribute(element, "type", pub.type);
            setAttribute(element, "ext", pub.ext);
            setAttribute(element, "conf", pub.conf);
            parent.appendChild(element);
        }
        write(ivyFile, doc);
    }

    /**
     * Copies the module's config/ivy.xml out of a module zip, whose entries all sit under one
     * folder named after the module.
     *
     * @throws FileNotFoundException if the zip holds no config/ivy.xml
     */
    public static void copyIvyFrom(File zip, File ivyFile) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Matches only at the zip root or one folder deep. "m/config/ivy.xml" matches;
                // "a/b/config/ivy.xml" does not. The first match in entry order wins.
                if (name.equals("config/ivy.xml") || name.matches("[^/]+/config/ivy\\.xml")) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // Overwrites ivyFile. No copy listener is passed.
                        FileUtil.copy(in, ivyFile, null);
                    }
                    return;
                }
            }
        }
        throw new FileNotFoundException(Messages.getString("noIvyInZip", ToolsUtils.getPath(zip)));
    }

    /**
     * Whether a revision satisfies a revision pattern: a pattern ending in '+' takes every revision
     * starting with what precedes the '+' (1.0.+ takes 1.0.3), any other pattern only itself.
     */
    public static boolean isRevisionMatch(String revision, String pattern) {
        // Plain string prefix, not numeric. "1.0+" takes "1.0", "1.0.3" and also "1.01". A bare
        // "+" takes every revision.
        if (pattern.endsWith("+")) {
            return revision.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return revision.equals(pattern);
    }

    /**
     * Writes an edited ivy file. The whitespace between elements is dropped first, since the
     * writer indents the elements itself.
     */
    private static void write(File ivyFile, Document doc) throws Exception {
        // Whitespace must go first. Otherwise the writer's new indentation is added to the old
        // indentation on every rewrite.
        dropWhitespace(doc.getDocumentElement());
        ToolsUtils.writeDocument(ivyFile, doc);
    }

    private static void dropWhitespace(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            // The next sibling is taken before removal, since a removed node no longer links to
            // its siblings.
            Node next = child.getNextSibling();
            // Only whitespace-only text nodes go. Text with content stays, and other nodes are
            // searched for whitespace inside them.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                parent.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }

    /**
     * The document URI in the message may be null when the document was not parsed from a file.
     */
    private static Element getInfo(Document doc) throws CliException {
        Element info = getChild(doc.getDocumentElement(), "info");
        if (info == null) {
            throw new CliException(Messages.getString("invalidIvy", doc.getDocumentURI()));
        }
        return info;
    }

    private static Element getChild(Element parent, String name) {
        List<Element> children = getChildren(parent, name);
        // With several children of the name, only the first is used. With none, or a null parent,
        // the result is null.
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> getChildren(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Matched by local name, so a namespace prefix does not hide an element. Without a
                // local name, for example in a DOM built without namespaces, the node name is
                // compared instead.
                if (node instanceof Element && name.equals(localName(node))) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static String attribute(Element element, String name) {
        // An absent attribute gives null, which differs from getAttribute's empty string. The two
        // cases stay apart through Publication.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static void setAttribute(Element element, String name, String value) {
        // A null value leaves the attribute out entirely instead of writing an empty one.
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /**
     * Empties the named section of the ivy module, or adds it before the section named next (at the
     * end when there is none).
     */
    private static Element replaceSection(Document doc, String name, String next) {
        Element root = doc.getDocumentElement();
        Element section = getChild(root, name);
        if (section == null) {
            section = doc.createElement(name);
            // A null reference node makes insertBefore append. This happens both when next is null
            // and when the next section does not exist.
            root.insertBefore(section, next == null ? null : getChild(root, next));
        } else {
            // An existing section is emptied in place, so its attributes and its position in the
            // module stay.
            while (section.getFirstChild() != null) {
                section.removeChild(section.getFirstChild());
            }
        }
        return section;
    }
}
