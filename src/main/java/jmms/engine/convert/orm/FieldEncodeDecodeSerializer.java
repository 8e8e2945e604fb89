/*
 * Wraps an optional inner field serializer with an optional encoder and decoder for one field of
 * one entity. Writing runs the inner serializer, then the encoder; reading runs the inner
 * serializer's deserialize, then the decoder. Any part left null is skipped, so with all three
 * null values pass through unchanged.
 */
package jmms.engine.convert.orm;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldDecoder;
import jmms.core.supports.FieldEncoder;

import leap.orm.mapping.FieldMapping;
import leap.orm.serialize.FieldSerializer;

class FieldEncodeDecodeSerializer implements FieldSerializer {

    private final MetaEntity entity;
    private final MetaField field;
    private final FieldSerializer serializer;
    private final FieldEncoder encoder;
    private final FieldDecoder decoder;

    public FieldEncodeDecodeSerializer(MetaEntity entity, MetaField field, FieldEncoder encoder, FieldDecoder decoder) {
        // Builds the wrapper with no inner serializer, so only the encoder and decoder apply.
        this(entity, field, null, encoder, decoder);
    }

    public FieldEncodeDecodeSerializer(MetaEntity entity, MetaField field, FieldSerializer serializer, FieldEncoder encoder, FieldDecoder decoder) {
        this.entity = entity;
        this.field = field;
        this.serializer = serializer;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    @Override
    public Object trySerialize(FieldMapping fm, Object value) {
        // The encoder receives the inner serializer's output, not the original value.
        if (null != serializer) {
            value = serializer.trySerialize(fm, value);
        }
        if (null != encoder) {
            return encoder.encode(entity, field, fm, value);
        }
        return value;
    }

    @Override
    public Object deserialize(FieldMapping fm, Object encoded) {
        // The decoder receives the inner serializer's output; with no decoder that output is
        // returned as is.
        if (null != serializer) {
            encoded = serializer.deserialize(fm, encoded);
        }
        if (null == decoder) {
            return encoded;
        }
        return decoder.decode(entity, field, fm, encoded);
    }

}
