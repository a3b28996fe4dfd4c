package org.ralmemex.utils.auxiliary;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.ralmemex.exception.ExceptionWrapUtils;

/**
 * Stand-in for the maker's utils module: reading XML documents with dom4j.
 */
public class Dom4jUtils {

    /**
     * 读取XML文档
     */
    public static Document getDocument(InputStream is) {
        try {
            return SAXReader.createDefault().read(is);
        } catch (DocumentException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
