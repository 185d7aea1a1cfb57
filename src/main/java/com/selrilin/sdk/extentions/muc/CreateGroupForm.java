/*
 * Builds a jabber:x:data submit form that configures a multi-user chat room when it is attached to
 * a packet. Each setter appends one FormField with a muc#roomconfig variable for the room name,
 * owners or members. toXML writes the fields, in the order they were added, inside an x element of
 * type submit. A setter that is called twice adds a second field with the same variable; it does
 * not replace the first.
 */
package com.selrilin.sdk.extentions.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;

public class CreateGroupForm implements PacketExtension{

    public static final String ELEMENT = "x";

    public static final String NAMESPACE = "jabber:x:data";

    public static final String TYPE_SUBMIT = "submit";

    private final List<FormField> fields = new ArrayList<FormField>();

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    private List<FormField> getFields() {
        // Iterating this copy keeps toXML's loop independent of later additions to fields.
        return Collections.unmodifiableList(new ArrayList<FormField>(fields));
    }

    public void setGroupNmae(String groupNmae){
        FormField mField = new FormField("muc#roomconfig_roomname");
        mField.setType("text-single");
        mField.addValue(groupNmae);
        fields.add(mField);
    }

    public void setOwner(String owner){
        FormField mField = new FormField("muc#roomconfig_roomowners");
        mField.setType("jid-multi");
        mField.addValue(owner);
        fields.add(mField);
    }

    /**
     * Each call adds its own roommembers field. The List overload puts all the JIDs into one field
     * instead.
     */
    public void addMember(String member){
        FormField mField = new FormField("muc#roomconfig_roommembers");
        mField.setType("jid-multi");
        mField.addValue(member);
        fields.add(mField);
    }

    public void addMember(List<String> members){
        FormField mField = new FormField("muc#roomconfig_roommembers");
        mField.setType("jid-multi");
        mField.addValues(members);
        fields.add(mField);
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute("type", TYPE_SUBMIT);
        // Closes the opening tag after the type attribute so the fields are written as child
        // elements.
        buf.rightAngelBracket();
        for (FormField field : getFields()) {
            buf.append(field.toXML());
        }
        buf.closeElement(this);
        return buf;
    }
}
