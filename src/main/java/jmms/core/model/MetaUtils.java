package jmms.core.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jmms.core.parser.GensParser;

import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.meta.MNamedWithDescBuilder;
import leap.web.api.meta.model.MApiObjectWithDescBuilder;

public class MetaUtils {

    /**
     * These properties track where an object came from, so a narrow object never takes them from
     * the wide one.
     */
    private static final String[] OBJ_PROPERTIES = new String[]{"source", "resource", "readFromMetaInf"};

    public static void copyNamed(MetaObjNamed from, MNamedWithDescBuilder<?> to) {
        to.setName(from.getName());
        to.setTitle(from.getTitle());
        to.setSummary(from.getSummary());
        to.setDescription(from.getDescription());
    }

    /**
     * The builder has no title, so the title serves as summary when no summary is set.
     */
    public static void copyTitled(MetaObjNamed from, MApiObjectWithDescBuilder<?> to) {
        // For example, an empty summary with the title "Users" gives the summary "Users".
        to.setSummary(Strings.firstNotEmpty(from.getSummary(), from.getTitle()));
        to.setDescription(from.getDescription());
    }

    /**
     * Fills the empty name, title, summary and description of the meta object from the builder.
     */
    public static void tryCopyNamed(MNamedWithDescBuilder<?> from, MetaObjNamed to) {
        if(Strings.isEmpty(to.getName())) {
            to.setName(from.getName());
        }
        if(Strings.isEmpty(to.getTitle())) {
            to.setTitle(from.getTitle());
        }
        if(Strings.isEmpty(to.getSummary())) {
            to.setSummary(from.getSummary());
        }
        if(Strings.isEmpty(to.getDescription())) {
            to.setDescription(from.getDescription());
        }
    }

    public static String getTitleOrName(MetaEntity entity) {
        return entity.getTitleOrName();
    }

    /**
     * Fills the unset properties of the field from the domain template.
     */
    public static void tryCopy(MetaDomain from, MetaField to) {
        // name and override are also excluded, so the field keeps its own.
        MetaObj.copyProperties(from, to, false, "source", "resource", "readFromMetaInf", "name", "override");
    }

    /**
     * Copies the declared generate flags of the api (may be null) into the entity's.
     */
    public static void tryCopy(GensParser.Gens from, GensParser.Gens to) {
        // If either side is null, nothing is copied.
        if(null == from || null == to) {
            return;
        }
        MetaObj.copyProperties(from, to, false);
    }

    /**
     * Fills the unset properties of a narrow entity's field from the wide entity's field.
     */
    public static void applyWide(MetaField narrow, MetaField wide, String... excludedProperties) {
        MetaObj.copyProperties(wide, narrow, false, Arrays2.concat(OBJ_PROPERTIES, excludedProperties));
    }

    public static void applyWide(MetaRelation narrow, MetaRelation wide) {
        MetaObj.copyProperties(wide, narrow, false, OBJ_PROPERTIES);
    }

    /**
     * With no include and no exclude list nothing is included; else the name must be in the includes (if any)
     * and not in the excludes.
     */
    public static boolean isInclude(String name, Collection<String> includes, Collection<String> excludes, boolean ignoreCase) {
        boolean hasIncludes = null != includes && !includes.isEmpty();
        boolean hasExcludes = null != excludes && !excludes.isEmpty();
        // Two empty lists mean "include nothing", not "include everything".
        if(!hasIncludes && !hasExcludes) {
            return false;
        }
        if(hasIncludes && !contains(includes, name, ignoreCase)) {
            return false;
        }
        // For example, includes [a, b] with excludes [b]: a is in, while b and c are out.
        return !hasExcludes || !contains(excludes, name, ignoreCase);
    }

    /**
     * Expands group names ("all" is "*") and removes the '-op' exclusions, e.g. ["*", "-delete"].
     */
    public static Set<String> resolveOps(String[] ops, Map<String, String[]> groups, boolean ignoreCase) {
        Set<String> resolved = new LinkedHashSet<>();
        Set<String> excluded = new HashSet<>();
        if(null != ops) {
            for(String op : ops) {
                boolean exclude = op.startsWith("-");
                // Only one leading '-' is stripped; the op "-" gives an empty name.
                String  name    = exclude ? op.substring(1) : op;
                if(ignoreCase) {
                    name = name.toLowerCase();
                }
                // The check comes after lowercasing, so with ignoreCase "ALL" also maps to "*".
                if("all".equals(name)) {
                    name = "*";
                }
                Collection<String> target = exclude ? excluded : resolved;
                // groups must not be null. Members of a group are added as given, without
                // lowercasing.
                String[] group = groups.get(name);
                if(null != group) {
                    Collections.addAll(target, group);
                }else {
                    target.add(name);
                }
            }
        }
        // Exclusions are applied after every op has been read, so order does not matter. For
        // example, with "*" = [create, read, update, delete], ["-delete", "*"] gives [create,
        // read, update].
        resolved.removeAll(excluded);
        return resolved;
    }

    /**
     * Re-orders the (insertion-ordered) map by value. A stable insertion sort is used because leap's
     * ORDERED_COMPARATOR never returns 0, which List.sort may reject.
     */
    public static <T> void sort(Map<String, T> map, Comparator<? super T> comparator) {
        // Fewer than two entries are already in order.
        if(null == map || map.size() < 2) {
            return;
        }
        List<Map.Entry<String, T>> entries = new ArrayList<>(map.size());
        map.forEach((k, v) -> entries.add(new AbstractMap.SimpleEntry<>(k, v)));
        for(int i = 1; i < entries.size(); i++) {
            Map.Entry<String, T> e = entries.get(i);
            int j = i;
            // The strict < leaves equal values in their input order, which keeps the sort stable.
            while(j > 0 && comparator.compare(e.getValue(), entries.get(j - 1).getValue()) < 0) {
                entries.set(j, entries.get(j - 1));
                j--;
            }
            entries.set(j, e);
        }
        // The map must accept clear and put and must keep insertion order, or the new order is
        // lost.
        map.clear();
        entries.forEach(e -> map.put(e.getKey(), e.getValue()));
    }

    /**
     * A linear scan, so ignoreCase works on any collection.
     */
    private static boolean contains(Collection<String> names, String name, boolean ignoreCase) {
        for(String s : names) {
            if(ignoreCase ? s.equalsIgnoreCase(name) : s.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
