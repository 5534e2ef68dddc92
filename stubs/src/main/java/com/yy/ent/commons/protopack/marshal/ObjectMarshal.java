/*
 * Stand-in for the protopack library (com.yy.ent.commons.protopack), which no registry serves:
 * only the members that yypclient calls, written from its callers.
 */
package com.yy.ent.commons.protopack.marshal;

import com.yy.ent.commons.protopack.base.Marshallable;
import com.yy.ent.commons.protopack.base.Pack;
import com.yy.ent.commons.protopack.base.Unpack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Marshals an object's non-static, non-transient fields in declaration order: int, long, short,
 * byte, boolean (one byte) and their boxes, and String (varstr).
 */
public class ObjectMarshal implements Marshallable {
    private final Object object;

    public ObjectMarshal(Object object) {
        this.object = object;
    }

    private List<Field> fields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : object.getClass().getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public void marshal(Pack pack) {
        try {
            for (Field field : fields()) {
                Class<?> type = field.getType();
                Object value = field.get(object);
                if (type == int.class || type == Integer.class) {
                    pack.putInt((Integer) value);
                } else if (type == long.class || type == Long.class) {
                    pack.putLong((Long) value);
                } else if (type == short.class || type == Short.class) {
                    pack.putShort((Short) value);
                } else if (type == byte.class || type == Byte.class) {
                    pack.putByte((Byte) value);
                } else if (type == boolean.class || type == Boolean.class) {
                    pack.putBoolean((Boolean) value);
                } else if (type == String.class) {
                    pack.putVarstr(value == null ? "" : (String) value);
                } else {
                    throw new IllegalArgumentException("Unsupported field type: " + field);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void unmarshal(Unpack unpack) {
        try {
            for (Field field : fields()) {
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(object, unpack.popInt());
                } else if (type == long.class || type == Long.class) {
                    field.set(object, unpack.popLong());
                } else if (type == short.class || type == Short.class) {
                    field.set(object, unpack.popShort());
                } else if (type == byte.class || type == Byte.class) {
                    field.set(object, unpack.popByte());
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(object, unpack.popBoolean());
                } else if (type == String.class) {
                    field.set(object, unpack.popVarstr());
                } else {
                    throw new IllegalArgumentException("Unsupported field type: " + field);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
