/*
 * Wraps an HttpCookie so it can go through Java serialization, which HttpCookie does not support
 * itself. writeObject saves the cookie's fields one by one, and readObject rebuilds a new
 * HttpCookie from them in the same order.
 */
package com.RaltaTro.Megadede;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpCookie;

//Esta clase será el intermediario entre las Cookies y Java para guardarlas

public class CookieSaver implements Serializable {
    /**
     * Keep this value unchanged, or streams written earlier will fail to deserialize.
     */
    private static final long serialVersionUID = 2532101328282342578L;
    /**
     * Only the hand-written writeObject and readObject save and restore this field, and neither
     * calls defaultWriteObject, so HttpCookie's own type is never serialized.
     */
    private HttpCookie mHttpCookie;

    public CookieSaver(HttpCookie httpCookie) {
        mHttpCookie = httpCookie;
    }

    /**
     * Reads in exactly the order writeObject writes: name, value, comment, comment URL, discard,
     * domain, max age, path, port list, secure, version. A change to the order in either method
     * must be made in both.
     */
    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        String name = (String) stream.readObject();
        String value = (String) stream.readObject();

        // Name and value must go through the constructor, since HttpCookie has no setter for the
        // name.
        mHttpCookie = new HttpCookie(name, value);
        mHttpCookie.setComment((String) stream.readObject());
        mHttpCookie.setCommentURL((String) stream.readObject());
        mHttpCookie.setDiscard(stream.readBoolean());
        mHttpCookie.setDomain((String) stream.readObject());
        mHttpCookie.setMaxAge(stream.readLong());
        mHttpCookie.setPath((String) stream.readObject());
        mHttpCookie.setPortlist((String) stream.readObject());
        mHttpCookie.setSecure(stream.readBoolean());
        mHttpCookie.setVersion(stream.readInt());
    }

    /**
     * Strings go through writeObject so that null fields survive the round trip, while flags and
     * numbers use the primitive writers.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        stream.writeObject(mHttpCookie.getName());
        stream.writeObject(mHttpCookie.getValue());
        stream.writeObject(mHttpCookie.getComment());
        stream.writeObject(mHttpCookie.getCommentURL());
        stream.writeBoolean(mHttpCookie.getDiscard());
        stream.writeObject(mHttpCookie.getDomain());
        stream.writeLong(mHttpCookie.getMaxAge());
        stream.writeObject(mHttpCookie.getPath());
        stream.writeObject(mHttpCookie.getPortlist());
        stream.writeBoolean(mHttpCookie.getSecure());
        stream.writeInt(mHttpCookie.getVersion());
    }

    public HttpCookie getHttpCookie() {
        return mHttpCookie;
    }
}
