/*
 * Builds an in-memory XML document tree and writes it out as text. An XmlDocument keeps its
 * top-level nodes in a list that starts with an XmlDeclaration, and its methods append comments
 * and at most one root element after it; elements expose either text or children, never both.
 * XmlSerializer reads that list through copies made by copyNodeAt and getChild, sends each node by
 * its type constant to a writer for that kind, and indents by the depth found from parent links.
 * Attribute quoting follows indent states that each node inherits from its parents up to the
 * document's hidden root node.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class XmlDocument {

    /**
     * Hidden parent of every top-level node. Its nodeType stays -1, so depth() stops beneath it
     * and top-level nodes get depth 0; its indentState is where inherited indent lookups end.
     */
    private XmlNode root = new XmlNode();
    /**
     * Top-level nodes in output order; index 0 holds the declaration added by the constructor, and
     * buildDocument casts that entry to read the encoding.
     */
    ArrayList<XmlNode> nodes = new ArrayList<XmlNode>();

    private int declarationIndex = -1;
    /**
     * Index of the root element in nodes, or -1 before addRootElement succeeds.
     */
    private int rootIndex = -1;

    /**
     * Delegates so that a new document already holds a UTF-8 declaration at index 0.
     */
    public XmlDocument() {
        this("UTF-8");
    }

    private XmlDocument(String charsetName) {
        // The declaration is parented to root so its depth is 0, and setEncoding then replaces the
        // default encoding attribute with charsetName.
        XmlDeclaration declaration = new XmlDeclaration((byte) 0);
        declaration.setParent(root);
        declaration.setEncoding(charsetName);
        nodes.add(declaration);
    }

    // Returns a copy of the node at index i, or null if there is none.
    static XmlNode copyNodeAt(XmlDocument document, int i) {
        // An empty list, an out-of-range index and a null entry all give null, which nodeXml turns
        // into a placeholder comment.
        if (document.nodes.isEmpty()) return null;
        if ((i < 0) || (i >= document.nodes.size())) return null;

        XmlNode source = document.nodes.get(i);
        XmlNode copy = null;
        if (source == null) return null;

        // Each type constant picks the matching copy constructor, so the copy keeps its subclass
        // fields (comment text, element name, text and children); any other type falls back to a
        // plain XmlNode copy, which nodeXml writes as nothing.
        switch (source.getNodeType()) {
            case XmlNode.LINE_BREAK: {
                copy = new XmlLineBreak((XmlLineBreak) source);
                break;
            }
            case XmlNode.COMMENT: {
                copy = new XmlComment((XmlComment) source);
                break;
            }
            case XmlNode.ELEMENT: {
                copy = new XmlElement((XmlElement) source);
                break;
            }
            case XmlNode.STYLESHEET: {
                copy = new XmlStylesheet((XmlStylesheet) source);
                break;
            }
            case XmlNode.DECLARATION: {
                copy = new XmlDeclaration((XmlDeclaration) source);
                break;
            }
            default: {
                copy = new XmlNode(source);
                break;
            }
        }
        return copy;
    }

    /**
     * Marks the document root as indented; every node and attribute with no setting of its own
     * reaches this state when isIndent walks up its parents.
     */
    public final void enableIndent() {
        root.setIndent(true);
    }

    /**
     * Comments are parented to root, so they are written at depth 0; any number may be added,
     * before or after the root element.
     */
    public final boolean addComment(final XmlComment node) {
        node.setParent(root);
        return nodes.add(node);
    }

    public final boolean addRootElement(final XmlElement node) {
        // rootIndex is -1 until the first success and then at least 1, since index 0 holds the
        // declaration, so only the first root element is accepted.
        if (rootIndex > 0) {
            return false;
        }

        node.setParent(root);
        if (nodes.add(node)) {
            rootIndex = nodes.size() - 1;
            return true;
        }
        return false;
    }


    /**
     * Turns an XmlDocument into text by walking its top-level nodes in order, serializing each
     * from a copy rather than from the stored node.
     */
    public static final class XmlSerializer {

        private XmlDocument document = null;
        /**
         * Set by buildDocument from the declared encoding; when false, escapeText writes valid
         * characters from 127 up as numeric references.
         */
        private boolean utf8Encoding = true;
        /**
         * indentation() returns an empty string when this is false.
         */
        private boolean indentEnabled = true;

        /**
         * One nesting level; depth 2 gives eight spaces.
         */
        private final String indentUnit = "    ";

        private final String declOpen = "<?xml";
        private final String stylesheetOpen = "<?xml-stylesheet";
        private final String tagOpen = "<";
        private final String closeTagOpen = "</";
        private final String piClose = " ?>\n";
        private final String tagClose = ">\n";
        private final String emptyTagClose = " />\n";
        private final String gtSymbol = ">";

        private final String commentOpenSpaced = "<!-- ";
        private final String commentCloseSpaced = " -->\n";
        private final String commentOpen = "<!--";
        private final String commentClose = "-->\n";

        private final String doubleQuoteAttrOpen = "=\"";
        private final String doubleQuote = "\"";

        private final String singleQuoteAttrOpen = "='";
        private final String singleQuote = "'";

        public XmlSerializer(XmlDocument xmlDocument) {
            document = xmlDocument;
        }

        /**
         * Returns one string with every top-level node in order; a null document yields only a
         * placeholder comment.
         */
        private String buildDocument() {
            final StringBuilder xmlBuilder = new StringBuilder();

            if (document != null) {
                ArrayList<XmlNode> nodes = document.nodes;
                // Relies on the declaration sitting at index 0; its encoding attribute is the only
                // document-wide setting the serializer reads.
                final String charsetName = ((XmlDeclaration)nodes.get(0)).getEncoding();
                // Any name starting with utf in any case counts, so UTF-8 and utf-16 both keep
                // non-ASCII characters raw; an empty name counts as non-UTF.
                utf8Encoding = !TextUtils.isEmpty(charsetName) && charsetName.toLowerCase(Locale.US).startsWith("utf");

                for (int i = 0; i < document.nodes.size(); i++) {
                    xmlBuilder.append(nodeXml(XmlDocument.copyNodeAt(document, i)));
                }
            } else {
                xmlBuilder.append("<!-- Nullable xml-document -->\n");
            }

            return xmlBuilder.toString();
        }

        /**
         * Builds depth copies of indentUnit; zero or negative depth gives an empty string.
         */
        private String indentation(int depth) {
            StringBuilder indentationBuilder = new StringBuilder();
            if (!indentEnabled) return indentationBuilder.toString();
            if (depth > 0) {
                for (int i = 0; i < depth; i++) {
                    indentationBuilder.append(indentUnit); //add depth indentUnits.
                }
            }
            return indentationBuilder.toString();
        }

        // quoteChar is the quote around the value; -1 keeps tabs and line breaks as they are
        private String escapeText(String xmlText, int quoteChar) {
            StringBuilder escapeBuilder = new StringBuilder();
            if (TextUtils.isEmpty(xmlText)) return escapeBuilder.toString();

            int length = xmlText.length();
            for(int i = 0; i < length; i++) {
                char ch = xmlText.charAt(i);
                // Tab, CR and LF are the only control characters handled here; every other
                // character below space reaches the last else branch and becomes "?".
                if (ch == '\t' || ch == '\r' || ch == '\n') {
                    if (quoteChar == -1) {
                        escapeBuilder.append(ch);
                        continue;
                    } else {
                        // Inside attribute values these must be character references, or a parser
                        // would normalise them to spaces; "\n" becomes "&#10;".
                        int symbol = ch;
                        escapeBuilder.append("&#");
                        escapeBuilder.append(symbol);
                        escapeBuilder.append(";");
                        continue;
                    }
                } else if (ch == '&') {
                    // indexOf returns -1 when no semicolon follows, so an ampersand with no later
                    // semicolon is escaped.
                    final int index = xmlText.indexOf(";", i);
                    if (index <= i) {
                        escapeBuilder.append("&amp;");
                        continue;
                    }
                    // The window ends at the first semicolon, eight characters past i, or the end
                    // of the text, whichever comes first; for "&lt;x" at i=0 the semicolon is at
                    // 3, so the window is "&lt;".
                    final int substringStop = Math.min(Math.min(i + 8, index + 1), length);
                    final String substring = xmlText.substring(i, substringStop);
                    // An "&" is kept raw only when the next characters already form an entity:
                    // "&", an optional "#", one to six lowercase letters or digits, then ";". The
                    // window is at most 8 characters, so "&amp;" and "&#169;" pass, while "& x;",
                    // "&AMP;" and "&toolongname;" become "&amp;".
                    final boolean specialSymbol = Pattern.compile("&(?!(#?[a-z0-9]{1,6});)").matcher(substring).lookingAt();
                    if (!specialSymbol) {
                        escapeBuilder.append(ch);
                        continue;
                    } else {
                        escapeBuilder.append("&amp;");
                        continue;
                    }
                } else if (ch == '<') {
                    escapeBuilder.append("&lt;");
                    continue;
                } else if (ch == '>') {
                    escapeBuilder.append("&gt;");
                    continue;
                } else if (ch == quoteChar) {
                    escapeBuilder.append(quoteChar == '"' ? "&quot;" : "&apos;");
                    continue;
                } else if (ch >= ' ' && ch <= 0xD7FF || ch >= 0xE000 && ch <= 0xFFFD) {
                    //valid symbol. written as is only for utf encodings or ASCII
                    if (utf8Encoding || ch < 127) {
                        escapeBuilder.append(ch);
                        continue;
                    }
                } else {
                    //invalid symbol, need escape (for outsize chars)
                    if (!Character.isHighSurrogate(ch)) {
                        escapeBuilder.append("?");
                        continue;
                    }

                    // A high surrogate also consumes the next char. A valid pair becomes one
                    // numeric reference even in UTF documents, e.g. U+1F600 as "&#128512;". A
                    // broken pair gives "??" and a trailing high surrogate gives "?".
                    if (i < length - 1) {
                        i += 1;
                        final char tc = xmlText.charAt(i);
                        if (!Character.isLowSurrogate(tc)) {
                            escapeBuilder.append("??");
                            continue;
                        }
                        final int codePoint = Character.toCodePoint(ch, tc);
                        escapeBuilder.append("&#");
                        escapeBuilder.append(codePoint);
                        escapeBuilder.append(";");
                        continue;

                    } else {
                        escapeBuilder.append("?");
                        continue;
                    }
                }
                // Only valid characters from 127 up reach this point, and only when the encoding
                // is not UTF. For example "é" becomes "&#233;" in an ISO-8859-1 document.
                escapeBuilder.append("&#");
                escapeBuilder.append((int) ch);
                escapeBuilder.append(";");
            }

            return escapeBuilder.toString();
        }

        /**
         * Accepts an ASCII letter or underscore followed by letters, digits, dots, underscores or
         * hyphens; "item-2" passes, while "2item", "a:b" and names with spaces fail.
         */
        private static boolean isValidName(String xmlName) {
            return (!TextUtils.isEmpty(xmlName)) && xmlName.matches("^[a-zA-Z_][0-9a-zA-Z\\._-]*$");
        }

        /**
         * Escapes element text differently from escapeText: the text is trimmed, both quote kinds
         * always become entities, and control and non-ASCII characters are left as they are, so "
         * a<b " becomes "a&lt;b".
         */
        private static String escapeValue(String text) {
            if (TextUtils.isEmpty(text)) return "";

            final String[] search = new String[]{"<", ">", "\"", "'"};
            final String[] replace = new String[]{"&lt;", "&gt;", "&quot;", "&apos;"};

            // Whitespace-only text returns an empty string, so a blank line inside multi-line
            // element text is written as an empty indented line.
            final String trim = text.trim();
            if (TextUtils.isEmpty(trim)) return "";

            // Ampersands use the same entity test as escapeText, so existing references such as
            // "&lt;" are not doubled.
            text = trim.replaceAll("&(?!(#?[a-z0-9]{1,6});)", "&amp;");
            // Ampersands are handled first so the entities added in this loop are not escaped
            // again; the four search strings hold no regex metacharacters, so replaceAll matches
            // them literally.
            for (int i = 0; i < search.length; i++) {
                text = text.replaceAll(search[i], replace[i]);
            }

            return text;
        }

        /**
         * Writes the comment at its node's depth; text lines after the first are copied without
         * indentation or escaping.
         */
        private String commentXml(XmlComment comment) {
            final StringBuilder commentBuilder = new StringBuilder();
            if (comment != null) {
                final int commentDepth = comment.depth();
                final String indentation = indentation(commentDepth);
                commentBuilder.append(indentation);
                if (!(TextUtils.isEmpty(comment.text))) {
                    // CRLF is tried first so it counts as one break; String.split drops trailing
                    // empty pieces, so a lone line break gives no pieces and goes to the
                    // single-line branch.
                    final String[] lines = comment.text.split("\\r\\n|\\n|\\r");
                    if ((lines != null) && (lines.length > 1)) {
                        // A leading line break drops the space after the opener: text
                        // "\nfirst\nsecond" gives the lines "<!--", "first" and "second -->".
                        final String opening = (TextUtils.isEmpty(lines[0]) ? commentOpen : commentOpenSpaced);
                        commentBuilder.append(opening);
                        final int last = lines.length - 1;
                        for (int i = 0; i < last; i++) {
                            commentBuilder.append(lines[i]);
                            commentBuilder.append("\n");
                        }
                        commentBuilder.append(lines[last]);
                        final String closing = (TextUtils.isEmpty(lines[last]) ? commentClose : commentCloseSpaced);
                        commentBuilder.append(closing);
                    } else {
                        commentBuilder.append(commentOpenSpaced);
                        commentBuilder.append(comment.text);
                        commentBuilder.append(commentCloseSpaced);
                    }
                } else {
                    // Null or empty text is written as a fixed placeholder comment after the
                    // indentation.
                    commentBuilder.append("<!-- Empty commentary -->\n");
                }
            } else {
                commentBuilder.append("<!-- Nullable xml-commentary -->\n");
            }

            return commentBuilder.toString();
        }

        /**
         * With the default attributes this writes <?xml version="1.0" encoding="UTF-8"
         * standalone="yes" ?>, in double quotes because the inherited indent state is on.
         */
        private String declarationXml(XmlDeclaration declaration) {
            final StringBuilder declBuilder = new StringBuilder();
            if (declaration != null) {
                declBuilder.append(indentation(declaration.depth()));
                declBuilder.append(declOpen);

                for (int i = 0; i < declaration.attributeCount(); i++) {
                    declBuilder.append(attributeXml(declaration.getAttribute(i)));
                }
                declBuilder.append(piClose);
            } else {
                declBuilder.append("<!-- Nullable xml-declaration -->\n");
            }
            return declBuilder.toString();
        }

        /**
         * withIndent starts false, so a line break is normally just "\n"; when set, the node's
         * indentation comes first.
         */
        private String lineXml(XmlLineBreak node) {
            final StringBuilder lineBreakBuilder = new StringBuilder();
            if (node != null) {
                if (node.withIndent) {
                    lineBreakBuilder.append(indentation(node.depth()));
                }
                lineBreakBuilder.append("\n");
            } else {
                lineBreakBuilder.append("<!-- Nullable xml-line -->\n");
            }
            return lineBreakBuilder.toString();
        }

        /**
         * Writes the processing instruction in the same form as the declaration, e.g.
         * <?xml-stylesheet type="text/xsl" href="style.xsl" ?> for the default attributes.
         */
        private String stylesheetXml(XmlStylesheet stylesheet) {
            final StringBuilder stylesheetBuilder = new StringBuilder();
            if (stylesheet != null) {
                stylesheetBuilder.append(indentation(stylesheet.depth()));
                stylesheetBuilder.append(stylesheetOpen);

                for (int i = 0; i < stylesheet.attributeCount(); i++) {
                    stylesheetBuilder.append(attributeXml(stylesheet.getAttribute(i)));
                }
                stylesheetBuilder.append(piClose);
            } else {
                stylesheetBuilder.append("<!-- Nullable xml-stylesheet -->\n");
            }
            return stylesheetBuilder.toString();
        }

        /**
         * Writes one element and, through nodeXml, all its descendants. A valid name gives real
         * tags; an empty or invalid name turns the opening and closing tags into comments while
         * children or text are still written between them.
         */
        private String tagXml(XmlElement element) {
            final StringBuilder tagBuilder = new StringBuilder();
            if (element != null) {
                final String indentation = indentation(element.depth());
                final boolean isEmpty = TextUtils.isEmpty(element.name);
                final boolean isValid = isValidName(element.name);
                tagBuilder.append(indentation);
                // For the name "a b" this opens "<!-- [TAG] Invalid name: a b"; attributes follow
                // inside the comment and the closer is chosen below.
                tagBuilder.append(!isEmpty ? (!isValid ? "<!-- [TAG] Invalid name: " : tagOpen) : "<!-- [TAG] Empty name");
                tagBuilder.append(isEmpty ? "" : element.name);

                if (element.attributeCount() > 0) {
                    for (int i = 0; i < element.attributeCount(); i++) {
                        tagBuilder.append(attributeXml(element.getAttribute(i)));
                    }
                }

                // childCount is 0 whenever text is set, so this branch and the text branches never
                // both run.
                if (element.childCount() > 0) {
                    tagBuilder.append(!isEmpty && isValid ? tagClose : commentCloseSpaced);
                    for (int i = 0; i < element.childCount(); i++) {
                        XmlNode child = element.getChild(i);
                        // A null child gets a placeholder tag one level deeper than this element.
                        final String childXml = (child != null) ? nodeXml(child) : indentation + indentUnit + "<NullableTag />\n";
                        tagBuilder.append(childXml);
                    }

                    // Children were indented by their own depth(), derived from parent links,
                    // which puts them one level deeper; the closing tag reuses this element's
                    // indentation.
                    tagBuilder.append(indentation);
                    tagBuilder.append(!isEmpty ? (!isValid ? "<!-- [/TAG] Invalid name: " : closeTagOpen) : "<!-- [/TAG] Empty name");
                    tagBuilder.append(isEmpty ? commentCloseSpaced : !isValid ? element.name + commentCloseSpaced : element.name + tagClose);

                } else if (TextUtils.isEmpty(element.text)) {
                    // With no children and no text a valid element self-closes, e.g. <br />; an
                    // invalid one ends its opening comment with " [/TAG] -->".
                    final String endCloser = !isEmpty && isValid ? emptyTagClose : " [/TAG] -->\n";
                    tagBuilder.append(endCloser);
                } else {
                    // Multi-line text puts each line on its own line, one unit deeper than the
                    // tag, trimmed and escaped by escapeValue; trailing line breaks vanish because
                    // split drops trailing empty pieces.
                    String[] lines = element.text.split("\\r\\n|\\n|\\r");
                    if ((lines != null) && (lines.length > 1)) {
                        final int last = lines.length;
                        tagBuilder.append((!isEmpty && isValid) ? tagClose : commentCloseSpaced);
                        for (int i = 0; i < last; i++) {
                            tagBuilder.append(indentation);
                            tagBuilder.append(indentUnit);
                            tagBuilder.append(escapeValue(lines[i]));
                            tagBuilder.append("\n");
                        }
                        tagBuilder.append(indentation);
                        tagBuilder.append(!isEmpty ? (!isValid ? "<!-- [/TAG] Invalid name: " : closeTagOpen) : "<!-- [/TAG] Empty name");
                        tagBuilder.append(isEmpty ? commentCloseSpaced : !isValid ? element.name + commentCloseSpaced : element.name + tagClose);

                    } else {
                        // Single-line text stays on the tag's line: name item with text a<b at
                        // depth 1 gives four spaces, then <item>a&lt;b</item>.
                        tagBuilder.append((!isEmpty && isValid) ? gtSymbol : commentCloseSpaced);
                        tagBuilder.append(escapeValue(element.text));
                        if (!isEmpty) {
                            if (!isValid) {
                                tagBuilder.append(indentation);
                                tagBuilder.append("<!-- [/TAG] Invalid name: ");
                                tagBuilder.append(element.name);
                                tagBuilder.append(commentCloseSpaced);
                            } else {
                                tagBuilder.append(closeTagOpen);
                                tagBuilder.append(element.name);
                                tagBuilder.append(tagClose);
                            }
                        } else {
                            tagBuilder.append(indentation);
                            tagBuilder.append("<!-- [/TAG] Empty name");
                            tagBuilder.append(commentCloseSpaced);
                        }
                    }
                }
            } else {
                tagBuilder.append("<!-- Nullable xml-tag -->\n");
            }
            return tagBuilder.toString();
        }

        /**
         * Every attribute starts with a space so it can follow the tag name or the previous
         * attribute directly. The inherited indent state picks the quotes: on gives key="value",
         * off gives key='value', and the value is escaped against that same quote.
         */
        private String attributeXml(XmlAttribute attribute) {
            final StringBuilder attributeBuilder = new StringBuilder();
            attributeBuilder.append(" ");
            if (attribute != null) {
                final String key = attribute.name;
                final String value = attribute.value;
                final boolean indent = attribute.isIndentOn();
                final boolean newline = attribute.isNewlineOn();
                // Bad keys are replaced by fixed names so the output keeps the key=value shape;
                // the value is written either way.
                if (TextUtils.isEmpty(attribute.name)) {
                    attributeBuilder.append("EmptyAttributeKey");
                } else if (!isValidName(key)) {
                    attributeBuilder.append("InvalidAttributeKey");
                } else {
                    attributeBuilder.append(key);
                }
                attributeBuilder.append(indent ? doubleQuoteAttrOpen : singleQuoteAttrOpen);
                if (value != null) {
                    // escapeText receives the quote char, so a matching quote becomes &quot; or
                    // &apos; and tabs or line breaks become references such as &#10;; a null value
                    // leaves the quotes empty.
                    attributeBuilder.append(escapeText(value, indent ? '"' : '\''));
                } else if (newline) {
                    attributeBuilder.append("");
                }
                attributeBuilder.append(indent ? doubleQuote : singleQuote);
            } else {
                // A null attribute gives " NullableAttribute" with no value part.
                attributeBuilder.append("NullableAttribute");
            }
            return attributeBuilder.toString();
        }

        /**
         * Dispatches on the node type constant; a node of any other type, such as a plain XmlNode
         * with type -1, writes nothing.
         */
        private String nodeXml(XmlNode element) {
            final StringBuilder elementBuilder = new StringBuilder();
            if (element != null) {
                switch (element.getNodeType()) {
                    case XmlNode.LINE_BREAK: {
                        elementBuilder.append(lineXml((XmlLineBreak) element));
                        break;
                    }
                    case XmlNode.COMMENT: {
                        elementBuilder.append(commentXml((XmlComment) element));
                        break;
                    }
                    case XmlNode.ELEMENT: {
                        elementBuilder.append(tagXml((XmlElement) element));
                        break;
                    }
                    case XmlNode.STYLESHEET: {
                        elementBuilder.append(stylesheetXml((XmlStylesheet) element));
                        break;
                    }
                    case XmlNode.DECLARATION: {
                        elementBuilder.append(declarationXml((XmlDeclaration) element));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                elementBuilder.append("<!-- Nullable xml-element -->\n");
            }

            return elementBuilder.toString();
        }


        /**
         * Returns false for a null file; otherwise it returns whatever AppUtils.writeBytes reports
         * for the serialized text.
         */
        public final boolean writeToFile(File file) {
            if (file == null) return false;
            if (file.exists()) {
                file.isFile();
            }
            final String content = buildDocument();
            // String.getBytes() encodes with the platform default charset.
            return AppUtils.writeBytes(file, content.getBytes());
        }
    }


    /**
     * Processing-instruction node for a stylesheet; the no-argument constructor fills
     * type="text/xsl" and href="style.xsl", and the public constructor copies an existing one.
     */
    public static final class XmlStylesheet extends XmlNode {
        private XmlStylesheet() {
            super.nodeType = XmlNode.STYLESHEET;
            super.addAttribute(new XmlAttribute("type", "text/xsl"));
            final String href = null;
            super.addAttribute(new XmlAttribute("href", (TextUtils.isEmpty(href) ? "style.xsl" : href)));
        }

        public XmlStylesheet(final XmlStylesheet node) {
            super(node);
        }
    }


    /**
     * Holds the attributes version, encoding and standalone in that order; setEncoding and
     * getEncoding depend on encoding staying at index 1.
     */
    public static final class XmlDeclaration extends XmlNode {
        private XmlDeclaration() {
            super.nodeType = XmlNode.DECLARATION;
            addAttribute(new XmlAttribute("version", "1.0"));
            final String encoding = null;
            addAttribute(new XmlAttribute("encoding", (TextUtils.isEmpty(encoding) ? "UTF-8" : encoding)));
            addAttribute(new XmlAttribute("standalone", "yes"));
        }

        /**
         * Public route to the private default constructor; the byte value is ignored.
         */
        public XmlDeclaration(byte unused) {
            this();
        }

        public XmlDeclaration(final XmlDeclaration node) {
            super(node);
        }

        public final void setEncoding(final String xmlEncoding) {
            // Changes the stored attribute in place; null or empty input falls back to UTF-8.
            this.attributes.get(1).value = TextUtils.isEmpty(xmlEncoding) ? "UTF-8" : xmlEncoding;
        }

        public final String getEncoding() {
            return this.attributes.get(1).value;
        }
    }

    /**
     * Base node holding attributes, a parent link and two three-state flags. nodeType selects the
     * writer in XmlSerializer; -1 marks a node that is not written, such as the document root.
     */
    public static class XmlNode {

        protected ArrayList<XmlAttribute> attributes = new ArrayList<XmlAttribute>();
        protected XmlNode parent = null;
        /**
         * 0 inherits from the parent, 1 is on and -1 is off; newlineState follows the same scheme.
         */
        protected int indentState = 0;
        protected int newlineState = 0;
        protected int nodeType = -1;

        public static final int DECLARATION = 0;
        public static final int STYLESHEET = 1;
        public static final int ELEMENT = 2;
        public static final int COMMENT = 3;
        public static final int LINE_BREAK = 4;


        protected XmlNode() {
        }

        //создать копию
        protected XmlNode(final XmlNode original) {
            // The parent link is shared, not copied, so a copy reports the same depth as its
            // original; each attribute arrives as a new XmlAttribute from getAttribute, and a null
            // original leaves an empty node of type -1.
            if (original != null) {
                this.parent = original.parent;
                this.indentState = original.indentState;
                this.newlineState = original.newlineState;
                this.nodeType = original.nodeType;
                for (int i = 0; i < original.attributeCount(); i++) {
                    this.attributes.add(original.getAttribute(i));
                }
            }
        }

        public int attributeCount() {
            return attributes.size();
        }

        //создает копии
        public XmlAttribute getAttribute(int attributeIndex) {
            // An index outside the list or a null entry gives null; a stored attribute comes back
            // as a new XmlAttribute object, so setting fields on the result leaves this node's
            // attribute unchanged.
            if (!attributes.isEmpty() && (attributeIndex >= 0) && (attributeIndex < attributes.size())) {
                XmlAttribute attribute = attributes.get(attributeIndex);
                return (attribute != null) ? new XmlAttribute(attribute) : null;
            }
            return null;
        }

        public void setIndent(boolean on) {
            // true stores 1 and false stores -1; the starting value 0 means inherit.
            this.indentState = (on == true ? 1 : -1);
        }

        public boolean addAttribute(final XmlAttribute attribute) {
            // Makes this node the attribute's owner so its indent and newline lookups start here;
            // null attributes are refused.
            if (attribute == null) return false;
            attribute.owner = this;
            return this.attributes.add(attribute);
        }

        protected final void setParent(final XmlNode parent) {
            this.parent = parent;
        }

        /**
         * Counts ancestors up to one of type -1 or the top: a root element under the document root
         * has depth 0 and its child depth 1.
         */
        protected final int depth() {
            if ((parent != null) && (parent.nodeType != -1)) {
                return parent.depth() + 1;
            } else {
                return 0;
            }
        }

        /**
         * Walks up to the first node with a nonzero state, or to the top; 1 or an unset 0 there
         * counts as on, so indenting is on unless this node or an ancestor is set off.
         */
        protected final boolean isIndent() {
            XmlNode node = this;
            while ((node.indentState == 0) && (node.parent != null)) {
                node = node.parent;
            }
            return node.indentState >= 0;
        }

        /**
         * Same walk as isIndent, over newlineState.
         */
        protected final boolean isNewline() {
            XmlNode node = this;
            while ((node.newlineState == 0) && (node.parent != null)) {
                node = node.parent;
            }
            return node.newlineState >= 0;
        }

        protected final int getNodeType() {
            return this.nodeType;
        }
    }


    /**
     * Name and value pair attached to a node. Its own flags override the owner's inherited states;
     * with no flags and no owner both checks report on.
     */
    public static final class XmlAttribute {

        XmlNode owner = null;
        String name = null;
        String value = null;
        private int indentFlag = 0;
        private int newlineFlag = 0;

        public XmlAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public XmlAttribute(final XmlAttribute original) {
            if (original != null) {
                this.owner = original.owner;
                this.name = original.name;
                this.value = original.value;
                this.indentFlag = original.indentFlag;
                this.newlineFlag = original.newlineFlag;
            }
        }

        protected final boolean isIndentOn() {
            return ((this.indentFlag != 0) ? (this.indentFlag >= 0) : ((this.owner != null) ? this.owner.isIndent() : true));
        }

        protected final boolean isNewlineOn() {
            return (this.newlineFlag != 0) ? (this.newlineFlag >= 0) : ((this.owner != null) ? this.owner.isNewline() : true);
        }
    }


    /**
     * Comment node; its text is written unescaped between comment markers, over several lines when
     * it contains line breaks.
     */
    public static final class XmlComment extends XmlNode {

        public XmlComment(XmlComment source) {
            super(source);
            if (source != null) {
                this.text = source.text;
            }
        }

        public XmlComment(String textComment) {
            // Only this constructor sets the type, so a comment built from text gets COMMENT while
            // the copy constructor takes the type from its source.
            this.nodeType = XmlNode.COMMENT;
            this.text = textComment;
        }

        String text = null;
    }


    /**
     * Blank-line node; withIndent adds the node's indentation before the line break.
     */
    public static final class XmlLineBreak extends XmlNode {

        public XmlLineBreak(XmlLineBreak original) {
            super(original);
            if (original != null) {
                this.withIndent = original.withIndent;
            }
        }

        boolean withIndent = false;
    }


    /**
     * Element node with a name and either text or children. Setting text makes childCount return 0
     * and getChild return null, and addChild refuses new children while text is set.
     */
    public static final class XmlElement extends XmlNode {

        /**
         * Children come through getChild, so the copy gets copies of the whole subtree; when the
         * original has text, no children are copied.
         */
        public XmlElement(XmlElement original) {
            super(original);
            if (original != null) {
                this.name = original.name;
                this.text = original.text;
                for (int i = 0; i < original.childCount(); i++) {
                    this.children.add(original.getChild(i));
                }
            }
        }

        public XmlElement(String name) {
            this.nodeType = XmlNode.ELEMENT;
            this.name = name;
        }

        String name = null;
        public String text = null;
        private ArrayList<XmlNode> children = new ArrayList<XmlNode>();


        public final boolean addChild(XmlNode node) {
            // Sets this element as the child's parent, which gives the child a depth one greater
            // than this element.
            if (!TextUtils.isEmpty(this.text)) return false;
            node.setParent(this);
            return this.children.add(node);
        }

        public final int childCount() {
            return (TextUtils.isEmpty(this.text)) ? this.children.size() : 0;
        }

        // Returns a copy of the child at the given index, or null if there is none.
        public final XmlNode getChild(int index) {
            // Text hides the child list, matching childCount.
            if (!TextUtils.isEmpty(this.text)) return null;
            if (!this.children.isEmpty() && (index >= 0) && (index < this.children.size())) {
                XmlNode source = children.get(index);
                if (source == null) return null;
                XmlNode copy = null;
                // Same type dispatch as copyNodeAt; an element copy recurses through this method,
                // so a returned element carries copies of its own children.
                switch (source.getNodeType()) {
                    case XmlNode.LINE_BREAK: {
                        copy = new XmlLineBreak((XmlLineBreak) source);
                        break;
                    }
                    case XmlNode.COMMENT: {
                        copy = new XmlComment((XmlComment) source);
                        break;
                    }
                    case XmlNode.ELEMENT: {
                        copy = new XmlElement((XmlElement) source);
                        break;
                    }
                    case XmlNode.STYLESHEET: {
                        copy = new XmlStylesheet((XmlStylesheet) source);
                        break;
                    }
                    case XmlNode.DECLARATION: {
                        copy = new XmlDeclaration((XmlDeclaration) source);
                        break;
                    }
                    default: {
                        copy = new XmlNode(source);
                        break;
                    }
                }
                return copy;
            }
            return null;
        }
    }

}
