/*
 * Holds per-thread multi-tenant state, mainly whether tenant handling is enabled. The static exec
 * helpers switch the flag for the span of one callback and restore the prior value in a finally
 * block, so nested or failing calls leave it as they found it. The stateEnable and
 * resetEnableState methods instead keep a single previous value in resetEnabled.
 */
package jmms.engine.tenant;

import java.util.function.Supplier;

import leap.lang.accessor.AttributeAccessor;

/**
 * 用于多租户上下文.
 */
@SuppressWarnings("unchecked")
public abstract class TenantContext implements AttributeAccessor {

    /**
     * Each thread gets its own context, created on its first call to get.
     */
    private static final ThreadLocal<TenantContext> CURRENT_CONTEXT = ThreadLocal.withInitial(()-> new TenantContextImpl());

    public static TenantContext get(){
        return CURRENT_CONTEXT.get();
    }

    public static void enableExec(Runnable func){
        final TenantContext context = get();
        // Captured before the change so the finally block restores it, even when func throws.
        final boolean previous = context.enabled;
        try{
            context.enabled = true;
            func.run();
        }finally {
            context.enabled = previous;
        }
    }

    public static <T> T enableExecWithResult(Supplier<T> func){
        final TenantContext context = get();
        final boolean previous = context.enabled;
        try{
            context.enabled = true;
            return func.get();
        }finally {
            context.enabled = previous;
        }
    }

    public static void disableExec(Runnable func){
        final TenantContext context = get();
        final boolean previous = context.enabled;
        try{
            context.enabled = false;
            func.run();
        }finally {
            context.enabled = previous;
        }
    }

    public static <T> T disableExecWithResult(Supplier<T> func){
        final TenantContext context = get();
        final boolean previous = context.enabled;
        try{
            context.enabled = false;
            return func.get();
        }finally {
            context.enabled = previous;
        }
    }

    protected boolean enabled;
    protected boolean resetEnabled;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        // Only one step is remembered. Example: with enabled false, stateEnable(true) stores false
        // and enables, then resetEnableState sets enabled back to false but stores true. A second
        // reset would turn it on again.
        this.resetEnabled = this.enabled;
        this.enabled = enabled;
    }

    public TenantContext stateEnable(boolean b) {
        setEnabled(b);
        return this;
    }

    /**
     * Because setEnabled records the current value first, calling this twice in a row toggles the
     * flag.
     */
    public TenantContext resetEnableState() {
        setEnabled(resetEnabled);
        return this;
    }
}
