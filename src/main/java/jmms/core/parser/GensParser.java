package jmms.core.parser;

import java.util.LinkedHashSet;
import java.util.Set;

import leap.lang.Strings;

/**
 * Parses "generates", a comma list of the operations to generate, e.g. "find,query,replace".
 */
public final class GensParser {

    /**
     * Each standard name (create, update, delete, find, query, count, calc, any case) that is
     * listed is enabled and each one not listed is disabled. Other names are kept as they are in
     * {@link Gens#getOthers()}. Nothing is declared for an empty string.
     */
    public static Gens parse(String generates) {
        Gens gens = new Gens();
        // An empty string gives no names. The flags then stay null and the defaults apply.
        String[] names = Strings.split(generates, ',');
        if(names.length == 0) {
            return gens;
        }

        // Listing any name turns the list into an allow list: every flag not listed ends false.
        // "find,query" disables create, although create is on by default.
        gens.setAll(false);
        for(String name : names) {
            // Standard names match in any case. Other names keep their case and first-seen order,
            // and a repeated one is kept once.
            switch (name.toLowerCase()) {
                case "create" : gens.setCreate(true); break;
                case "update" : gens.setUpdate(true); break;
                case "delete" : gens.setDelete(true); break;
                case "find"   : gens.setFind(true);   break;
                case "query"  : gens.setQuery(true);  break;
                case "count"  : gens.setCount(true);  break;
                case "calc"   : gens.setCalc(true);   break;
                default       : gens.getOthers().add(name);
            }
        }
        return gens;
    }

    /**
     * The operations to generate. A flag left null is not declared: create, update, delete, find,
     * query and count are then enabled and calc is not.
     */
    public static class Gens {

        private Boolean     create;
        private Boolean     update;
        private Boolean     delete;
        private Boolean     find;
        private Boolean     query;
        private Boolean     count;
        private Boolean     calc;
        private Set<String> others = new LinkedHashSet<>();

        public boolean isCreateEnabled() {
            // Null means not declared, which enables. Only an explicit false disables.
            return null == create || create;
        }

        public boolean isUpdateEnabled() {
            return null == update || update;
        }

        public boolean isDeleteEnabled() {
            return null == delete || delete;
        }

        public boolean isFindEnabled() {
            return null == find || find;
        }

        public boolean isQueryEnabled() {
            return null == query || query;
        }

        public boolean isCountEnabled() {
            return null == count || count;
        }

        public boolean isCalcEnabled() {
            // Unlike the others, calc is off unless it is declared true.
            return null != calc && calc;
        }

        /**
         * True when any flag is declared or any other operation is listed.
         */
        public boolean isAnyDeclared() {
            // Other operations count too, so a list naming only other operations is still
            // declared.
            return null != create || null != update || null != delete || null != find ||
                   null != query  || null != count  || null != calc   || !others.isEmpty();
        }

        /**
         * Declares every standard flag; disabling all also drops the other operations.
         */
        public void setAll(boolean enabled) {
            // Enabling all leaves the other operations as they are.
            create = update = delete = find = query = count = calc = enabled;
            if(!enabled) {
                // A new set is made rather than the old one cleared, so a set passed to setOthers
                // earlier is left unchanged.
                others = new LinkedHashSet<>();
            }
        }

        public Boolean getCreate() {
            return create;
        }

        public void setCreate(Boolean create) {
            this.create = create;
        }

        public Boolean getUpdate() {
            return update;
        }

        public void setUpdate(Boolean update) {
            this.update = update;
        }

        public Boolean getDelete() {
            return delete;
        }

        public void setDelete(Boolean delete) {
            this.delete = delete;
        }

        public Boolean getFind() {
            return find;
        }

        public void setFind(Boolean find) {
            this.find = find;
        }

        public Boolean getQuery() {
            return query;
        }

        public void setQuery(Boolean query) {
            this.query = query;
        }

        public Boolean getCount() {
            return count;
        }

        public void setCount(Boolean count) {
            this.count = count;
        }

        public Boolean getCalc() {
            return calc;
        }

        public void setCalc(Boolean calc) {
            this.calc = calc;
        }

        public Set<String> getOthers() {
            return others;
        }

        public void setOthers(Set<String> others) {
            this.others = others;
        }
    }

    private GensParser() {

    }
}
