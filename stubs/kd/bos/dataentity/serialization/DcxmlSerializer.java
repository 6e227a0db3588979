// Stand-in for the platform's DcxmlSerializer, handing on to XStream: element names are the binder's
// simple class names, only the binder's classes and plain JDK values are let in, and objects are made
// with their own constructors.
package kd.bos.dataentity.serialization;

import java.io.StringWriter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

public class DcxmlSerializer {
    private final XStream xstream = new XStream(new PureJavaReflectionProvider());
    private boolean newlines;
    private boolean indent;
    private boolean needDBIgnore;

    public DcxmlSerializer(DcBinder binder) {
        Class<?>[] types = binder.getTypes();
        xstream.allowTypes(types);
        for (Class<?> type : types) {
            xstream.alias(type.getSimpleName(), type);
        }
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    // The schedule entities hold no field that is kept out of the database, so there is nothing to leave out.
    public void setNeedDBIgnore(boolean needDBIgnore) {
        this.needDBIgnore = needDBIgnore;
    }

    public String serializeToString(Object value, Object option) {
        StringWriter out = new StringWriter();
        xstream.marshal(value, newlines && indent ? new PrettyPrintWriter(out) : new CompactWriter(out));
        return out.toString();
    }

    public Object deserializeFromString(String content, Object option) {
        return xstream.fromXML(content);
    }
}
