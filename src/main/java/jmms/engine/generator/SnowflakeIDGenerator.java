package jmms.engine.generator;

import java.util.Map;

import jmms.engine.util.SnowflakeKey;

import leap.core.annotation.Configurable;
import leap.lang.expression.AbstractExpression;
import leap.lang.expression.Expression;
import leap.orm.generator.IdGenerator;
import leap.orm.generator.ValueGenerator;
import leap.orm.mapping.EntityMappingBuilder;
import leap.orm.mapping.FieldMappingBuilder;
import leap.orm.metadata.MetadataContext;

/**
 * 基于Twitter Snowflake算法的实现
 */
@Configurable(prefix="orm.snowflake_id")
public class SnowflakeIDGenerator extends AbstractExpression implements IdGenerator, ValueGenerator,Expression {

    // 默认字段长度
    private int defaultColumnLength = 19;

    @Override
    protected Object eval(Object context, Map<String, Object> vars) {
        // A new key object per call; the sequence state is static in SnowflakeKey, so it is shared.
        SnowflakeKey snowflakeKey = new SnowflakeKey();
        return snowflakeKey.nextId();
    }

    /**
     * Registering this as the insert value makes every insert of the field evaluate eval for a
     * fresh id.
     */
    @Override
    public void mapping(MetadataContext context, EntityMappingBuilder emb, FieldMappingBuilder fmb) {
        // 插入时生成
        fmb.setInsertValue(this);
    }

    /**
     * {@link Integer} default column length.
     */
    public Integer getDefaultColumnLength() {
        // Nineteen digits is the length of the largest positive long, which a generated id must
        // fit.
        return defaultColumnLength;
    }
}
