package jmms.core.model;

/**
 * A row-security role: the operations its members may perform ('*', 'all', 'write' groups and '-op' exclusions allowed).
 */
public class MetaRole {

    protected String   name;
    /**
     * Kept as written; group names and '-op' entries are not expanded here.
     */
    protected String[] operations;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getOperations() {
        return operations;
    }

    public void setOperations(String[] operations) {
        this.operations = operations;
    }
}
