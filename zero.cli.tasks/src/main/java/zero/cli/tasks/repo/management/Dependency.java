/*
 * Represents one module coordinate (org, name, revision), plus an optional artifact name, a kind
 * tag, a repository file and an Ivy type string. It can be built from text in either
 * "org#name;revision" or "org:name:revision" form, from an Ivy ModuleRevisionId, or from an
 * IvyNode. The IvyNode path also gathers the dependency descriptors of every caller of the node.
 * compareTo orders by org, name and then revision parts. equals and hashCode rely on string forms,
 * with normalized() dropping the artifact name and any "-project" revision suffix.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;

public class Dependency implements Comparable<Dependency> {

    /**
     * The shown code assigns only unknown, as the default here and in
     * DependencyListHelper.addVersions.
     */
    public enum dType {
        unknown, missing, project, repo
    }

    public String name = "";
    public String org = "";
    public String revision = "";
    /**
     * While null, toString leaves out the "!artifact" segment.
     */
    public String artifactName = null;//default value null
    public dType type = dType.unknown;
    public File fileInRepo;
    public String ivyType;

    //The dependency descriptors declared by the callers of the ivy node
    private DependencyDescriptor[] dds = null;
    
    public Dependency() {
    }

    public Dependency(String dependency) {
        setDependency(dependency);
    }

    public Dependency(String org, String name, String revision) {
        this.org = org;
        this.name = name;
        this.revision = revision;
    }

    /**
     * Copies the three coordinates from the Ivy id through the setters; artifactName and dds stay
     * at their defaults.
     */
    public Dependency(ModuleRevisionId mrid) {
        setName(mrid.getName());
        setOrg(mrid.getOrganisation());
        setRevision(mrid.getRevision());
    }

    /**
     * Collects one descriptor per caller in getAllCallers order; a node with no callers gets an
     * empty array, not null.
     */
    public Dependency(IvyNode node) {
        this(node.getId());
        List<DependencyDescriptor> ddlist = new ArrayList<>();
        IvyNodeCallers.Caller[] callers = node.getAllCallers();
        for (IvyNodeCallers.Caller caller : callers) {
            ddlist.add(caller.getDependencyDescriptor());            
        }
        dds = ddlist.toArray(new DependencyDescriptor[ddlist.size()]);
    }
    
    /**
     * Orders by org, then name, then revision. Revisions split on '.' and '-'; parts of equal
     * length compare as text, a longer part counts as greater, e.g. "1.10" > "1.9" because "10" is
     * longer than "9".
     */
    public int compareTo(Dependency d) {
        // Names are compared only when the orgs match, so org always decides first.
        int result = org.equals(d.org) ? name.compareTo(d.name) : org.compareTo(d.org);
        if(result == 0) {
            result = 0;
            // Splitting on both separators makes "1.0-2" and "1.0.2" yield the same parts
            // ["1","0","2"].
            String[] revParts1 = revision.split("[.-]");
            String[] revParts2 = d.revision.split("[.-]");
            int i = 0;
            // When one revision is a prefix of the other, e.g. "1.0" and "1.0.1", the loop ends
            // with 0 and the one with more parts counts as greater.
            while (i < revParts1.length && i < revParts2.length && result == 0) {
                //Only compare equal length part.
                if (revParts1[i].length() == revParts2[i].length()) {
                    // Equal-length digit parts compare lexicographically, which matches numeric
                    // order, e.g. "12" < "19".
                    result = revParts1[i].compareTo(revParts2[i]);
                    i++;
                } else if (revParts1[i].length() > revParts2[i].length()) {//bigger greater.
                    // A length difference decides at once, regardless of content, so "10" > "9"
                    // but also "ab" > "z".
                    return 1;
                } else {
                    return -1;
                }
            }
            if (result == 0) {
                // E.g. "1.0" vs "1.0.1" gives 2 - 3 = -1.
                result = revParts1.length - revParts2.length;
            }
        }
        return result;        
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            // The first test uses toString, which includes artifactName, so any object whose
            // toString matches counts as equal.
            result = toString().equals(o.toString());
            if (o instanceof Dependency && !result) {
                // The fallback ignores artifactName and the "-project" suffix, so
                // "a:b:1.0-project" equals "a:b:1.0".
                result = normalized().equals(((Dependency) o).normalized());
            }
        }
        return result;
    }

    /**
     * E.g. "acme#core;1.2" gives org acme, name core, revision 1.2, and "core" gives org "", name
     * core, revision "". The '#' form resets every field it covers.
     */
    public final void setDependency(String dependency) {
        //Without ':' the form org#name;revision is expected
        if (!dependency.contains(":")) {
            String t = dependency;
            int index = t.indexOf('#');
            if (index != -1) {
                org = t.substring(0, index);
                t = t.substring(index + 1);
            } else {
                org = "";
            }
            index = t.indexOf(';');
            if (index != -1) {
                name = t.substring(0, index);
                if (t.length() > index + 1) {
                    revision = t.substring(index + 1);
                } else { //if no revision is specified --> no revision
                    revision = "";
                }
            } else {
                revision = "";
                name = t;
            }
        } else {
            // With too few parts, the missing fields keep their previous values, e.g. "acme:core"
            // leaves revision untouched.
            String[] parts = dependency.split(":");
            org = parts[0];
            //if the dependency is broken --> only be partial
            if (parts.length > 1) {
                name = parts[1];
            }
            if (parts.length > 2) {
                revision = parts[2];
            }

        }
    }

    @Override
    public String toString() {
        String _name = name;

        if (artifactName != null) {
            // E.g. "acme:core!api:1.0".
            _name = name + '!' + artifactName;
        }
        return org + ':' + _name + ':' + revision;
    }

    /**
     * Cuts the revision at the first "-project" and drops everything after it, e.g.
     * "1.0-project-x" becomes "1.0".
     */
    public String normalized() {
        String _revision = revision;
        int index = _revision.indexOf("-project");
        if (index != -1) {
            _revision = _revision.substring(0, index);
        }
        return org + ':' + name + ':' + _revision;
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getOrg() {
        return org;
    }

    public final void setOrg(String org) {
        this.org = org;
    }

    public String getRevision() {
        return revision;
    }

    public final void setRevision(String revision) {
        this.revision = revision;
    }

    public dType getType() {
        return type;
    }

    public final void setType(dType type) {
        this.type = type;
    }

    /**
     * True when any of the three coordinates is null or empty, e.g. after parsing "acme#core" with
     * no revision.
     */
    public boolean isMalformed() {
        boolean result = false;
        if (org == null || "".equals(org)
                || name == null || "".equals(name)
                || revision == null || "".equals(revision)) {
            result = true;
        }
        return result;
    }

    public File getFileInRepo() {
        return fileInRepo;
    }

    public void setFileInRepo(File fileInRepo) {
        this.fileInRepo = fileInRepo;
    }
    
    public void setIvyType(String type) {
        ivyType = type;
    }
    
    public String getIvyType() {
        return ivyType;
    }

    public String getOrgName() {
        return getOrg() + ":" + getName();
    }

    /**
     * Returns the held array itself; it is null unless the object was built from an IvyNode.
     */
    public DependencyDescriptor[] getDependencyDescriptors() {
        return dds;
    }
    
    /**
     * Uses the normalized form, which equals compares, so two objects that are equal by
     * normalized form hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 7 * hash + normalized().hashCode();
        return hash;
    }

}
