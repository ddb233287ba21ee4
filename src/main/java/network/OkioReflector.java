/*
 * Resolves, by reflection, classes and members of an Okio library whose package name is given at
 * construction: RealBufferedSource, Buffer and OkBuffer, plus an anonymous class nested in
 * RealBufferedSource. Each getter looks up its class or member on first use and caches it in a
 * field, so later calls return the same object without another lookup. Lookup failures reach the
 * caller as ClassNotFoundException, NoSuchMethodException or NoSuchFieldException. The exception
 * is getRequestMethod, which remembers that request(long) is absent and returns null from then on.
 * The cache fields are written without any locking.
 */
package network;

import com.jalvibex.library.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import app.support.ReflectionUtils;

public class OkioReflector {

    private Class<?> realBufferedSourceClass;
    private Method requestMethod;
    private Method bufferMethod;
    private Method requireMethod;
    private Method readStringMethod;
    private Class<?> bufferClass;
    private Method bufferCloneMethod;
    private Method bufferSizeMethod;
    private Method bufferInputStreamMethod;
    /**
     * Fills the {0} placeholder of each class name, so a package of "okio" yields "okio.Buffer".
     */
    private String okioPackage;
    private Class<?> okBufferClass;
    private Method okBufferReadBytesMethod;
    private Method okBufferCloneMethod;
    private Method okBufferSizeMethod;
    private Field outerSourceField;
    /**
     * Once true, getRequestMethod returns null without trying the lookup again.
     */
    private boolean requestMethodMissing;

    public OkioReflector(String packageName) {
        this.okioPackage = packageName;
    }

    private Class<?> loadRealBufferedSourceClass() throws ClassNotFoundException {
        if (realBufferedSourceClass == null) {
            realBufferedSourceClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.RealBufferedSource", okioPackage));
        }

        return realBufferedSourceClass;
    }

    private Class<?> loadBufferClass() throws ClassNotFoundException {
        if (bufferClass == null) {
            bufferClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.Buffer", okioPackage));
        }

        return bufferClass;
    }

    private Class<?> loadOkBufferClass() throws ClassNotFoundException {
        if (okBufferClass == null) {
            okBufferClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.OkBuffer", okioPackage));
        }

        return okBufferClass;
    }

    public Field getOuterSourceField() throws ClassNotFoundException, NoSuchFieldException {
        if (outerSourceField == null) {
            // "$1" names the first anonymous class nested in RealBufferedSource, and this$0 is the
            // field through which it refers to its enclosing RealBufferedSource. The field is not
            // public, so setAccessible is needed.
            Class<?> outerSourceClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.RealBufferedSource$1", okioPackage));
            outerSourceField = ReflectionUtils.findField(outerSourceClass, "this$0");
            outerSourceField.setAccessible(true);
        }

        return outerSourceField;
    }

    public Method getRequestMethod() throws ClassNotFoundException {
        if (requestMethodMissing) {
            return null;
        }

        // Only here is NoSuchMethodException caught, so a missing request(long) gives null instead
        // of an exception. A missing class still throws ClassNotFoundException.
        try {
            if (requestMethod == null) {
                requestMethod = loadRealBufferedSourceClass().getMethod("request", long.class);
            }
        } catch (NoSuchMethodException e) {
            requestMethodMissing = true;
            return null;
        }

        return requestMethod;
    }

    public Method getBufferMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferMethod == null) {
            // getMethod sees public methods only, including inherited ones.
            bufferMethod = loadRealBufferedSourceClass().getMethod("buffer");
        }

        return bufferMethod;
    }

    public Method getRequireMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (requireMethod == null) {
            requireMethod = loadRealBufferedSourceClass().getMethod("require", long.class);
        }

        return requireMethod;
    }

    public Method getReadStringMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (readStringMethod == null) {
            readStringMethod = loadBufferClass().getMethod("readString", Charset.class);
        }

        return readStringMethod;
    }

    public Method getBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferCloneMethod == null) {
            bufferCloneMethod = loadBufferClass().getMethod("clone");
        }

        return bufferCloneMethod;
    }

    public Method getBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferSizeMethod == null) {
            bufferSizeMethod = loadBufferClass().getMethod("size");
        }

        return bufferSizeMethod;
    }

    public Method getBufferInputStreamMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferInputStreamMethod == null) {
            bufferInputStreamMethod = loadBufferClass().getMethod("inputStream");
        }

        return bufferInputStreamMethod;
    }

    public Method getOkBufferReadBytesMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okBufferReadBytesMethod == null) {
            // getDeclaredMethod searches just OkBuffer's own methods, non-public ones included,
            // which is why setAccessible follows. It does not look in superclasses.
            okBufferReadBytesMethod = loadOkBufferClass().getDeclaredMethod("readBytes", long.class);
            okBufferReadBytesMethod.setAccessible(true);
        }

        return okBufferReadBytesMethod;
    }

    public Method getOkBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okBufferCloneMethod == null) {
            okBufferCloneMethod = loadOkBufferClass().getMethod("clone");
        }

        return okBufferCloneMethod;
    }

    public Method getOkBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okBufferSizeMethod == null) {
            okBufferSizeMethod = loadOkBufferClass().getMethod("size");
        }

        return okBufferSizeMethod;
    }
}
