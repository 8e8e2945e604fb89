/*
 * Contract for working out the tenant id, with an overload that uses the calling thread's
 * TenantContext.
 */
package jmms.engine.tenant;

/**
 * 自动解析需要使用的租户标识.
 */
public interface TenantResolver {

    /**
     * 是否检查多租户已启用
     */
    default boolean checkMultiTenantEnabled() {
        return true;
    }

    default String resolveTenant() {
        return resolveTenant(TenantContext.get());
    }

    String resolveTenant(TenantContext context);

}
