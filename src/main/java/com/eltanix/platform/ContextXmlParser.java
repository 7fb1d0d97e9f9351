/*
 * Extracts keyword pairs from the <contexts> section of an XML string, then saves the whole XML.
 * Each self-closing element inside is split on double quotes, and its first two quoted values go
 * to setKeywordList.
 */
package com.eltanix.platform;

import android.content.Context;

public final class ContextXmlParser {
    public static void parseContexts(Context context, String xml) {

        String temp;
        // With no <contexts> tag, x has one element and x[1] throws.
        String x[] = xml.split("<contexts>");
        String contextStr = x[1];
        String y[] = contextStr.split("</contexts>");
        temp = y[0];
        if (temp != null) {
            String z[] = temp.split("<");
            for (int i = 0; i < z.length; i++) {
                int index = z[i].indexOf("/>");
                if (index != -1) {
                    String entry = z[i].split("/>")[0];
                    // split on quotes: the two attribute values sit at indexes 1 and 3
                    String fields[] = entry.split("\"");
                    QianyuSystem.setKeywordList(fields[1],fields[3]);
                }
            }
        }
        QianyuSystem.saveXml(context, xml);
    }
}
