/*
 * Converts a Config to and from an indented XML document whose root element is "yfconfig" and
 * which holds one child element per non-empty setting. Export walks every entry of
 * Config.globalReg and dispatches on the kind of definition to the leaf, collection or map
 * writers. All of these pass each value to printLeaf, which picks the element name from the
 * value's runtime type. Import runs the other way: mergeConfig pulls start tags, importConfigTag
 * picks a handler by element name, and each handler reads the text through getText and stores the
 * value under the globalReg entry named by the element's name attribute. The hidePasswords flag,
 * set before an export, changes only how encrypted values are written.
 */
package de.priritor.emsc;

import android.content.Context;
import android.util.Xml;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ConfigImEx
{
    /**
     * Read by exportConfigLeaf on every export; it is false until hidePasswords(true) is called,
     * so by default encrypted values are written in encrypted form.
     */
    boolean hidePasswords;
    
    public ConfigImEx()
    {
    }
    
    /*
     * exportConfig() -- export a Config object into a string, optionally
     *                   hiding sensitive data.
     */
    public String exportConfig(Config cfg)
    {
        // Wraps the Writer-based export and collects the whole document in memory; an IOException
        // from the serializer yields null rather than a partial string.
        StringWriter sw = new StringWriter();
        try {
            exportConfig(cfg, sw);
        } catch (IOException e) { return null; }
        return sw.toString();
    }
    
    /*
     * hidePasswords() -- When set to true, will prevent export of passwords 
     *                    through the exportConfig function (and its siblings).
     *                    This of course makes it impossible to import them back
     *                    later.
     */
    public void hidePasswords(boolean enable)
    {
        // The flag is kept on the instance, so it applies to every later exportConfig call until
        // it is set again; import does not look at it.
        hidePasswords = enable;
    }

    /*
     * exportConfig() -- Export a config object into an Writer.
     */
    public void exportConfig(Config cfg, Writer w)
        throws IOException
    {
        // A fresh serializer is made per call, so one instance can export several configs in turn;
        // the Writer is not closed here.
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(w);
        s.startDocument("UTF-8", true);

        // The indentation is only cosmetic: mergeConfig and the container loops skip the
        // whitespace text it adds between elements.
        s.setFeature(
                     "http://xmlpull.org/v1/doc/features.html#indent-output",
                     true);
        s.startTag(null, TAG_GLOBAL);
        
        // Every registered setting is visited, but a setting whose value is null, or an empty
        // collection or map, produces no element, so the output holds only what cfg actually has.
        for (String key: Config.globalReg.keySet())
        {
            Object o = Config.globalReg.get(key);
            if (o instanceof Config.ValueDef)        // single value:
            {
                Config.ValueDef<?> vd = (Config.ValueDef<?>) o;
                exportConfigLeaf(s, cfg, vd);
                continue;
            }
            
            // ListDef and SetDef are tested before CollectionDef because both are passed on as
            // CollectionDef, so they are CollectionDef instances too; tested after it, lists and
            // sets would be tagged "collection" instead.
            if (o instanceof Config.ListDef)
            {
                Config.ListDef<?> vd = (Config.ListDef<?>) o;
                exportConfigCollection(s, cfg, TAG_LIST, vd);
                continue;
            }
            
            if (o instanceof Config.SetDef)
            {
                Config.SetDef<?> vd = (Config.SetDef<?>) o;
                exportConfigCollection(s, cfg, TAG_SET, vd);
                continue;
            }
            
            if (o instanceof Config.CollectionDef)
            {
                Config.CollectionDef<?> vd = (Config.CollectionDef<?>) o;
                exportConfigCollection(s, cfg, TAG_COLLECTION, vd);
                continue;
            }
            
            if (o instanceof Config.MapDef)
            {
                Config.MapDef<?,?> vd = (Config.MapDef<?,?>) o;
                exportConfigMap(s, cfg, vd);
                continue;
            }
            
            // A definition of an unknown kind is logged and skipped, and the export goes on with
            // the next setting.
            Log.getLog().error("ConfigImEx doesn't know how to export this: "
                               +key);
        }
        
        // A failure closing the root element is only logged at debug level, and endDocument is
        // still called afterwards.
        try {
            s.endTag(null, TAG_GLOBAL);
        } catch (IllegalArgumentException e)
        {
            Log.getLog().debug("IllegalArgumentException setting the end tag? WTF...");
        }
        s.endDocument();
    }

    /**
     * Export a single value into an XML document.
     */
    protected void exportConfigLeaf(XmlSerializer s,
                                    Config cfg, Config.ValueDef<?> valdef)
        throws IOException
    {
        try
        {
            // A setting with no value writes no element at all, so importing the result leaves
            // that setting as it was in the target Config.
            Object o = cfg.get(valdef);
            if (o == null)
                return;
            
            // Encrypted settings are written as the encrypted text, keyed by the setting name, and
            // go out under the plain string tag because printLeaf sees a String;
            // importConfigTagString decrypts them by looking at the registry entry, not the tag.
            // With hidePasswords set, the literal placeholder is written instead and the real
            // value never reaches the output.
            if (valdef instanceof Config.EncryptedValueDef)
            {
                if (hidePasswords)
                    o = "********";
                else
                    o = Config.CryptUtils.encrypt(valdef.getName(), (String) o);
            }
            printLeaf(s, valdef.getName(), o);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException costs only this one setting; the export continues with
            // the next.
            Log.getLog().error("ConfigImEx could not export this: "
                               +valdef.getName());
            return;
        }
    }

    /**
     * Export a set of values into an XML document.
     */
    protected void exportConfigCollection(XmlSerializer s,
                                          Config cfg, String type,
                                          Config.CollectionDef<?> valdef)
        throws IOException
    {
        try
        {
            Object o = cfg.get(valdef);
            if (o == null)
                return;
            
            Collection<?> c = (Collection<?>)o;
            // Locking the collection itself keeps it steady while it is checked and iterated,
            // against other code that synchronizes on the same object.
            synchronized(c)
            {
                if (c.isEmpty())
                    return;
                
                s.startTag(null, type);
                s.attribute(null, ATTRIBUTE_NAME, valdef.getName());
                // The type attribute holds the simple class name: for java.lang.String, splitting
                // on '.' gives [java, lang, String] and the last piece, String, is written.
                String[] typeNm = Misc.StringSplit(valdef.getType().getName(), '.');
                s.attribute(null, ATTRIBUTE_TYPE, typeNm[typeNm.length-1]);
                
                Iterator<?> i = c.iterator();
                Class<?> type2 = valdef.getType();
                while (i.hasNext())
                {
                    // Items get no name attribute; each is written by printLeaf under the tag for
                    // its own runtime type, after the cast checks it against the declared item
                    // type.
                    printLeaf(s, null, type2.cast(i.next()));
                }
                s.endTag(null, type);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.getLog().error("ConfigImEx could not export this: "
                               +type+" " + valdef.getName());
            return;
        }
    }

    /**
     * Export a map into an XML document.
     */
    protected void exportConfigMap(XmlSerializer s,
                                   Config cfg, Config.MapDef<?,?> valdef)
        throws IOException
    {
        try
        {
            Object o = cfg.get(valdef);
            if (o == null)
                return;
            
            Map<?,?> m = (Map<?,?>)o;
            // Same locking as for collections, so the empty check and the entry iteration see one
            // consistent map.
            synchronized(m)
            {
                if (m.isEmpty())
                    return;
                
                s.startTag(null, TAG_MAP);
                s.attribute(null, ATTRIBUTE_NAME, valdef.getName());

                Iterator<?> i = m.entrySet().iterator();
                Class<?> keytype = valdef.getKeyType();
                Class<?> valtype = valdef.getValueType();
                while (i.hasNext())
                {
                    Map.Entry<?,?> entry = (Map.Entry<?,?>)i.next();
                    // Each entry becomes one leaf whose name attribute is the key's toString text;
                    // import reads that attribute back as a String key, so an Integer key 7 comes
                    // back as the string "7".
                    printLeaf(s, keytype.cast(entry.getKey()).toString(),
                              valtype.cast(entry.getValue()));
                }
                s.endTag(null, TAG_MAP);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.getLog().error("ConfigImEx could not export this: map "
                               +valdef.getName());
            return;
        }
    }

    /**
     * Append a single object to the XML document.
     */
    protected void printLeaf(XmlSerializer s, String name, Object o)
        throws IOException
    {
        String value;
        String type;

        // The order of the checks decides the tag: the five built-in types get their own tags, and
        // anything else goes through the TypeWriter registered for its class and is tagged
        // "object". For example, Integer 42 named "x" becomes <int name="x">42</int>, and
        // Boolean.TRUE becomes the text "true".
        if (o instanceof String) {
            value = (String) o;
            type = TAG_STRING;
        } else if (o instanceof Boolean) {
            value = ((Boolean)o).booleanValue() ? VALUE_TRUE : VALUE_FALSE;
            type = TAG_BOOLEAN;
        } else if (o instanceof Integer) {
            value = o.toString();
            type = TAG_INTEGER;
        } else if (o instanceof Long) {
            value = o.toString();
            type = TAG_LONG;
        } else if (o instanceof Float) {
            value = o.toString();
            type = TAG_FLOAT;
        } else {
            Config.TypeWriter<?> t = Config.getTypeWriterFor(o.getClass());
            // Without a writer the value is reported and dropped; no element is written, so a
            // surrounding container simply has one item fewer.
            if (t == null)
            {
                String emsg = "ConfigImEx doesn't know how to export this: "
                    + o.toString();
                Log.getLog().error(emsg);
                Barfers.barf(emsg, null);
                return;
            }
            @SuppressWarnings("unchecked") // know this for sure:
            String tmp = ((Config.TypeWriter<Object>)t).write(o);
            value = tmp;
            type = TAG_OBJECT;
        }
        
        try {
            s.startTag(null, type);
            // The name is null for collection items, which is why the attribute is optional here.
            if (name != null)
                s.attribute(null, ATTRIBUTE_NAME, name);
            s.text(value);
            s.endTag(null, type);
        } catch (IllegalArgumentException e)
        {
            String emsg = "ConfigImEx printLeaf():"
                + " IllegalArgumentException name=" + name + " value=" + o;
            Log.getLog().error(emsg);
            Barfers.barf(emsg, e);
            return;
        }
    }

    /*
     * importConfig() -- Import a specified XML file from a Reader.
     */
    public Config importConfig(Context c, Reader r)
        throws IOException
    {
        // Delegates to the named variant, passing null as the name.
        return importConfig(c, r, null);
    }
    
    /*
     * importConfig() -- Import a string into a new config instance, but name
     *                   the new configuration.
     */
    public Config importConfig(Context c, String cfg, String name)
        throws IOException
    {
        return importConfig(c, new StringReader(cfg), name);
    }

    /*
     * importConfig() -- Import a specified XML file from a Reader, but name
     *                   the new configuration.
     */
    public Config importConfig(Context c, Reader r, String name)
        throws IOException
    {
        // The fresh instance is filled by mergeConfig, which swallows parse errors, so a malformed
        // document yields a Config holding only the settings read before the error.
        Config cfg = new Config(c, name, true);
        mergeConfig(cfg, r);
        return cfg;
    }

    /*
     * mergeConfig() -- Merge a config file into a Config instance.
     *               XXX should do exceptions much better.
     */
    public void mergeConfig(Config cfg, Reader r)
        throws IOException
    {
        // Settings are applied to cfg as they are read, so values already merged stay even when
        // the parse later fails; settings absent from the document are left unchanged.
        XmlPullParser dat = Xml.newPullParser();
        try {
            dat.setInput(r);
        
            int event = dat.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event) {
                case XmlPullParser.START_DOCUMENT: 
                    // ignore
                    event = dat.next();
                    break;
                case XmlPullParser.START_TAG: 
                    // The root element is passed over so its children reach the handlers; every
                    // other start tag goes to importConfigTag, which consumes the whole element up
                    // to its end tag, children included.
                    if (!TAG_GLOBAL.equalsIgnoreCase(dat.getName()))
                    {
                        // returns -1 on wrong structure:
                        event = importConfigTag(cfg, dat);
                    }
                    break;
                default:
                    // ignore
                    break;
                }
                
                // A -1 from a handler is turned into an exception so that the single catch below
                // ends the merge; a handler's END_TAG result serves only this check, since the
                // next event is read right after.
                if (event == -1)
                    throw new XmlPullParserException("wrong structure");

                event = dat.next();
            }
        } catch (XmlPullParserException xppe)
        {
            // Malformed XML or a rejected tag is only logged, and the caller gets no exception. A
            // NumberFormatException from the number handlers is not caught here and reaches the
            // caller.
            Log.getLog().error("ConfigImEx malformed config file, " +
                                 "XmlPullParserException thrown");
        }
    }
    
    /**
     * importConfigTag() -- Import a specified tag.
     */
    int importConfigTag(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        // Tag names are compared ignoring case, so <String> and <string> are handled alike. Each
        // handler is entered with the parser on the element's start tag and must leave it on that
        // element's end tag.
        String tag = dat.getName();
        
        if (TAG_STRING.equalsIgnoreCase(tag)
            || TAG_ENCRYPTED_STRING.equalsIgnoreCase(tag))
            return importConfigTagString(cfg, dat);
        
        if (TAG_BOOLEAN.equalsIgnoreCase(tag))
            return importConfigTagBoolean(cfg, dat);
        
        if (TAG_INTEGER.equalsIgnoreCase(tag))
            return importConfigTagInteger(cfg, dat);
        
        if (TAG_LONG.equalsIgnoreCase(tag))
            return importConfigTagLong(cfg, dat);
        
        if (TAG_FLOAT.equalsIgnoreCase(tag))
            return importConfigTagFloat(cfg, dat);
        
        if (TAG_OBJECT.equalsIgnoreCase(tag))
            return importConfigTagObject(cfg, dat);
        
        if (TAG_SET.equalsIgnoreCase(tag))
            return importConfigTagSet(cfg, dat);
        
        if (TAG_LIST.equalsIgnoreCase(tag))
            return importConfigTagList(cfg, dat);
        
        if (TAG_COLLECTION.equalsIgnoreCase(tag))
            return importConfigTagCollection(cfg, dat);
        
        if (TAG_MAP.equalsIgnoreCase(tag))
                return importConfigTagMap(cfg, dat);
        
        // An unknown tag returns -1, which makes mergeConfig stop the whole import.
        Log.getLog().error("ConfigImEx doesn't know what to do with tag <"
                           + tag + ">");
        return -1;
    }

    /**
     * Return the TEXT of a given tag.
     */
    String getText(XmlPullParser dat, String name)
        throws XmlPullParserException, IOException
    {
        // The parser must stand on the start tag. An element with no text yields null, and the
        // leaf handlers other than the string one turn that null into -1.
        int i = dat.next();
        if (i == XmlPullParser.END_TAG) {
            // sometimes we might have a NULL.
            return null;
        }
        if (i != XmlPullParser.TEXT) {
            Log.getLog().error("ConfigImEx <string name=\""+ name
                               +"\"> requires a TEXT as the next object");
            return null;
        }
        // On the normal path the parser is left on the element's end tag, which the handlers and
        // container loops rely on; if something else follows the text it is logged, but the text
        // is still returned.
        String s = dat.getText();
        i = dat.next();
        if (i != XmlPullParser.END_TAG) {
            Log.getLog().error("ConfigImEx <string name=\""+ name
                               +"\"> requires an END tag after TEXT object");
        }
        return s;
    }

    /**
     * importConfigTagString() -- Import a <encrypted_string> or <string>
     *                            configuration.
     */
    int importConfigTagString(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        // The name is read before getText moves the parser, because attributes are only available
        // on the start tag. getText gives null both for an empty element and for broken structure;
        // the parser position tells them apart, and only the broken case returns -1.
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        String s_if = getText(dat, name);
        if (s_if == null && dat.getEventType() == XmlPullParser.END_TAG)
            s_if = "";  // empty element holds an empty string
        if (s_if == null)
            return -1;
        
        Object o = Config.globalReg.get(name);
        // Decryption is chosen by the registry entry for the name, not by the tag, so an encrypted
        // setting exported under the plain string tag is still decrypted.
        if (o instanceof Config.EncryptedValueDef)
        {
            s_if = Config.CryptUtils.decrypt(name, s_if);
        }
        
        cfg.set((Config.ValueDef<Object>)o, s_if);

        return XmlPullParser.END_TAG;
    }

    /**
     * importConfigTagBoolean() -- Import a <boolean> configuration.
     */
    int importConfigTagBoolean(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        String s_if = getText(dat, name);
        if (s_if == null)
            return -1;

        // Only text equal to "true", ignoring case, gives true: "TRUE" gives true, while "yes" or
        // "1" give false.
        cfg.set((Config.ValueDef<Boolean>)Config.globalReg.get(name),
                VALUE_TRUE.equalsIgnoreCase(s_if));

        return XmlPullParser.END_TAG;
    }

    /**
     * importConfigTagInteger() -- Import a <int> configuration.
     */
    int importConfigTagInteger(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException, NumberFormatException
    {
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        String s_if = getText(dat, name);
        if (s_if == null)
            return -1;

        // Integer.parseInt accepts only whole decimal numbers in int range: "42" gives 42, while
        // "4.2" or "3000000000" throw NumberFormatException, which leaves through mergeConfig to
        // the caller.
        cfg.set((Config.ValueDef<Integer>)Config.globalReg.get(name),
                Integer.parseInt(s_if));

        return XmlPullParser.END_TAG;
    }
    
    /**
     * importConfigTagLong() -- Import a <long> configuration.
     */
    int importConfigTagLong(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException, NumberFormatException
    {
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        String s_if = getText(dat, name);
        if (s_if == null)
            return -1;

        // Same as the int handler but with the long range, so "3000000000" is read here without
        // error.
        cfg.set((Config.ValueDef<Long>)Config.globalReg.get(name),
                Long.parseLong(s_if));

        return XmlPullParser.END_TAG;
    }

    /**
     * importConfigTagFloat() -- Import a <float> configuration.
     */
    int importConfigTagFloat(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException, NumberFormatException
    {
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        String s_if = getText(dat, name);
        if (s_if == null)
            return -1;

        // Float.parseFloat also accepts forms such as "1e3", giving 1000.0, and "NaN".
        cfg.set((Config.ValueDef<Float>)Config.globalReg.get(name),
                Float.parseFloat(s_if));

        return XmlPullParser.END_TAG;
    }

    /**
     * Reads an "object" element; the value's type comes from the registry entry for its name, not
     * from the document.
     */
    int importConfigTagObject(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        Config.ValueDef<Object> vdo = (Config.ValueDef<Object>)Config.globalReg.get(name);
        // An unknown name is logged and its text consumed, so the parser still ends on the
        // element's end tag and the merge carries on.
        if (vdo == null)
        {
            Log.getLog().error("ConfigImEx doesn't know setting: " + name);
            getText(dat, name);
            return XmlPullParser.END_TAG;
        }
        // A null from getObject, as for an empty element of a non-string type, is passed to
        // cfg.set as null.
        cfg.set(vdo, getObject(dat, name, vdo.getType()));
        return XmlPullParser.END_TAG;
    }
    
    Object getObject(XmlPullParser dat, String name, Class<?> type)
        throws XmlPullParserException, IOException
    {
        String s_if = getText(dat, name);
        if (s_if == null && type == String.class && dat.getEventType() == XmlPullParser.END_TAG)
            return "";  // empty element holds an empty string
        if (s_if == null)
            return null;
        
        // Strings are returned as read. Any other type goes through the TypeParser registered for
        // it.
        if (type == String.class)
        {
            return s_if;
        }
        
        @SuppressWarnings("unchecked") /* we check if it's in the registry */
        Config.TypeParser<Object> prefParser = (Config.TypeParser<Object>)Config.getParserFor(type);
        
        return prefParser.parse(s_if);
    }

    @SuppressWarnings("unchecked") // we know what we have:
    int importConfigTagSet(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        // The container's start tag is current on entry; each pass finds the next child start tag,
        // reads it as one item and adds it, until the set's own end tag arrives. The child's tag
        // name is not checked: every item is parsed as the type the registry entry declares.
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        Config.SetDef<Object> vdo = (Config.SetDef<Object>)Config.globalReg.get(name);
        
        while (true)
        {
            int tmp;
            // loop until something interesting happens:
            innerloop:
            while (true)
            {
                // Whitespace text between items is skipped; since getText leaves the parser on
                // each item's end tag, the next END_TAG seen here belongs to the set itself.
                tmp = dat.next();
                switch (tmp)
                {
                case XmlPullParser.START_TAG:
                case XmlPullParser.END_TAG:
                case XmlPullParser.END_DOCUMENT:
                    break innerloop;
                default:
                    continue;
                }
            }
            
            if (tmp == XmlPullParser.END_TAG)  // end of the set
                return XmlPullParser.END_TAG;
        
            if (vdo == null) { getText(dat, name); continue; }  // unknown setting: item skipped
            Object item = getObject(dat, name, vdo.getType());
            if (item != null)
                cfg.add(vdo, item);
            else if (dat.getEventType() == XmlPullParser.END_TAG)
                continue;  // empty item
            
            // An empty string item is kept as "", any other item with no text is skipped. Any other
            // failure to read an item ends the whole set, and later items are not read.
            if (item == null)  // end of list for some reason.
                return XmlPullParser.END_TAG;
        }
    }
    
    @SuppressWarnings("unchecked") // we know what we have:
    int importConfigTagList(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        // Same walk as importConfigTagSet, with items added through the ListDef in document order
        // and parsed as its declared item type.
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        Config.ListDef<Object> vdo = (Config.ListDef<Object>)Config.globalReg.get(name);
        
        while (true)
        {
            int tmp;
            // loop until something interesting happens:
            innerloop:
            while (true)
            {
                tmp = dat.next();
                switch (tmp)
                {
                case XmlPullParser.START_TAG:
                case XmlPullParser.END_TAG:
                case XmlPullParser.END_DOCUMENT:
                    break innerloop;
                default:
                    continue;
                }
            }

            if (tmp == XmlPullParser.END_TAG)  // end of the list
                return XmlPullParser.END_TAG;

            if (vdo == null) { getText(dat, name); continue; }  // unknown setting: item skipped
            Object item = getObject(dat, name, vdo.getType());
            if (item != null)
                cfg.add(vdo, item);
            else if (dat.getEventType() == XmlPullParser.END_TAG)
                continue;  // empty item
            
            // An empty string item is kept as "", any other empty item is skipped. Any other
            // unreadable item ends the list, and later items are not read.
            if (item == null)  // end of list for some reason.
                return XmlPullParser.END_TAG;
        }
    }
    
    @SuppressWarnings("unchecked") // we know what we have:
    int importConfigTagCollection(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        // Same walk as importConfigTagSet, adding through the CollectionDef; items are parsed as
        // its declared type, whatever their tag name.
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        Config.CollectionDef<Object> vdo = (Config.CollectionDef<Object>)Config.globalReg.get(name);
        
        while (true)
        {
            int tmp;
            // loop until something interesting happens:
            innerloop:
            while (true)
            {
                tmp = dat.next();
                switch (tmp)
                {
                case XmlPullParser.START_TAG:
                case XmlPullParser.END_TAG:
                case XmlPullParser.END_DOCUMENT:
                    break innerloop;
                default:
                    continue;
                }
            }

            if (tmp == XmlPullParser.END_TAG)  // end of the collection
                return XmlPullParser.END_TAG;

            if (vdo == null) { getText(dat, name); continue; }  // unknown setting: item skipped
            Object item = getObject(dat, name, vdo.getType());
            if (item != null)
                cfg.add(vdo, item);
            else if (dat.getEventType() == XmlPullParser.END_TAG)
                continue;  // empty item
            
            if (item == null)  // end of list for some reason.
                return XmlPullParser.END_TAG;
        }
    }

    @SuppressWarnings("unchecked") // we know what we have:
    int importConfigTagMap(Config cfg, XmlPullParser dat)
        throws XmlPullParserException, IOException
    {
        // Each child's name attribute becomes the key, as a String, and its text is parsed as the
        // declared value type and put straight into the map that cfg.get returns for this
        // definition, so that map must already exist.
        String name = dat.getAttributeValue(null, ATTRIBUTE_NAME);
        Config.MapDef<Object,Object> vdo = (Config.MapDef<Object,Object>)Config.globalReg.get(name);
        
        while (true)
        {
            int tmp;
            // loop until something interesting happens:
            innerloop:
            while (true)
            {
                tmp = dat.next();
                switch (tmp)
                {
                case XmlPullParser.START_TAG:
                case XmlPullParser.END_TAG:
                case XmlPullParser.END_DOCUMENT:
                    break innerloop;
                default:
                    continue;
                }
            }

            if (tmp == XmlPullParser.END_TAG)  // end of the map
                return XmlPullParser.END_TAG;

            // The key is read before getText moves the parser past the start tag, because
            // attributes are only available there.
            String key = dat.getAttributeValue(null, ATTRIBUTE_NAME);
            if (vdo == null) { getText(dat, name); continue; }  // unknown setting: item skipped
            Object item = getObject(dat, name, vdo.getValueType());
            if (item != null)
                cfg.get(vdo).put(key, item);
            else if (dat.getEventType() == XmlPullParser.END_TAG)
                continue;  // empty value
            
            // An empty string value is kept as "", any other empty value is skipped. Any other
            // unreadable value ends the map, and later entries are not read.
            if (item == null)  // end of list for some reason.
                return XmlPullParser.END_TAG;
        }
    }
    
    /*
     * Tags and Attributes we use
     */
    final static String TAG_GLOBAL = "yfconfig";
    /**
     * These element names are matched ignoring case on import, but always written in this
     * lower-case form.
     */
    final static String TAG_LIST = "list";
    final static String TAG_SET = "set";
    final static String TAG_COLLECTION = "collection";
    final static String TAG_MAP = "map";
    final static String TAG_OBJECT = "object";
    final static String TAG_STRING = "string";
    /**
     * Accepted on import alongside the plain string tag; export in this class never writes it,
     * since encrypted values go out as string elements.
     */
    final static String TAG_ENCRYPTED_STRING = "encrypted_string";
    final static String TAG_BOOLEAN = "boolean";
    final static String TAG_INTEGER = "int";
    final static String TAG_LONG = "long";
    final static String TAG_FLOAT = "float";

    /**
     * Carries the setting name on top-level elements and the key on map entries; collection items
     * are written without it.
     */
    final static String ATTRIBUTE_NAME = "name";
    /**
     * Written on list, set and collection elements with the simple item class name.
     */
    final static String ATTRIBUTE_TYPE = "type";

    /**
     * Used to write Boolean values; import compares against VALUE_TRUE ignoring case, so
     * VALUE_FALSE is used only when writing.
     */
    final static String VALUE_TRUE = "true";
    final static String VALUE_FALSE = "false";
}
