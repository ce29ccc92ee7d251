/*
 * Contract for objects that write themselves as an XML string and fill themselves from one.
 */
package com.solnovio.ttt.im.model.message;

public interface Xmlable {
    String toXml();
    void parse(String xmlStr);
}
