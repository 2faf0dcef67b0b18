/*
 * Declares a marker interface and one shared empty instance, EMPTY.
 */
package unnamed;

public interface XmlSentinel {
    XmlSentinel EMPTY = new XmlSentinel() {};
}
