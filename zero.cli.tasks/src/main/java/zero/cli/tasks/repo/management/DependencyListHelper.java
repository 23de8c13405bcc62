/*
 * Lists module versions in a local repository laid out as org directories holding artifact
 * directories. A version is read from each "ivy-<version>.xml" file found directly in an artifact
 * directory or in its "ivys" subdirectory. Each version becomes a Dependency whose revision is
 * coarsened by the chosen VersionFilterType and then kept only if it passes the include and
 * exclude lists. Results go into a TreeSet, so ordering and duplicate removal follow
 * Dependency.compareTo. Coarsened versions such as "1.6+" from several builds therefore collapse
 * into one entry. getVersionFilterType and getIndex convert between filter types and the indices 0
 * to 3.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;

public class DependencyListHelper {

    public static Dependency[] getArtifactsFromLocal(Dependency[] includes, Dependency[] excludes,
            VersionFilterType versionFilter, File zeroHome, File appdir) throws CliException {
        // Locating the local repository from the two directories is left to Repository.
        Repository repository = new Repository(zeroHome, appdir);
        File localRepository = repository.getLocalRepository();
        return getArtifactsFromLocalRepo(includes, excludes, versionFilter, localRepository);
    }

    public static Dependency[] getArtifactsFromLocalRepo(Dependency[] includes, Dependency[] excludes,
            VersionFilterType versionFilter, File repository) {
        //List all org
        TreeSet<Dependency> set = new TreeSet<>();
        // listFiles returns null when the path is not a directory or cannot be read, which yields
        // an empty result.
        File[] orgs = repository.listFiles();
        if (orgs == null) {
            return new Dependency[0];
        }
        // Plain files at the org level are skipped.
        for (File orgDir : orgs) {
            if (orgDir.isDirectory()) {
                //List all artifacts
                File[] artifacts = orgDir.listFiles();
                for (File artifactDir : artifacts) {
                    if (artifactDir.isDirectory()) {
                        //Add module && revision items
                        File ivysDir = new File(artifactDir, "ivys");
                        if (ivysDir.exists()) {
                            // Both locations are scanned, and a version found in both produces
                            // entries that compare equal, so the set keeps only one.
                            addVersions(orgDir.getName(), artifactDir.getName(), ivysDir, set, includes, excludes, versionFilter);
                        }

                        //Search for release ivy xml
                        addVersions(orgDir.getName(), artifactDir.getName(), artifactDir, set, includes, excludes, versionFilter);
                    }
                }

            }
        }
        Dependency[] deps = new Dependency[set.size()];
        return set.toArray(deps);
    }

    public static void addVersions(String org, String artifact, File versionsDir,
            Set<Dependency> depSet, Dependency[] includes,
            Dependency[] excludes, VersionFilterType versionFilter) {

        // Accepts only names that start with "ivy-" and end with ".xml", which
        // getVersionFromIvyFilename relies on.
        File[] versions = versionsDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.getName().startsWith("ivy-")
                        && file.getName().endsWith(".xml")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        for (File versionFile : versions) {
            Dependency d = new Dependency();
            d.org = org;
            d.name = artifact;
            d.revision = DependencyListHelper.getVersionFromIvyFilename(versionFile.getName());
            d.type = Dependency.dType.unknown;
            addVersion(d, depSet, includes, excludes, versionFilter);
        }
    }

    public static void addVersion(Dependency toAdd, Set<Dependency> depSet,
            Dependency[] includes, Dependency[] excludes, VersionFilterType versionFilter) {

        //Apply convert version filter
        toAdd.revision = convertVersion(toAdd.revision, versionFilter);
        //Apply search filter
        boolean include = true;
        // A null includes array admits everything, while an empty array admits nothing.
        if (includes != null) {
            include = false;
            for (Dependency i : includes) {
                // Matching uses org and name only; the revision of the pattern is ignored.
                if (i.org.equals(toAdd.org) && i.name.equals(toAdd.name)) {
                    include = true;
                    break;
                }
            }
        }

        boolean exclude = false;
        // A null excludes array removes nothing.
        if (include && excludes != null) {
            for (Dependency e : excludes) {
                if (e.org.equals(toAdd.org) && e.name.equals(toAdd.name)) {
                    exclude = true;
                    break;
                }
            }
        }
        if (include && !exclude) {
            // For a TreeSet, an entry that compares equal to one already present is dropped.
            depSet.add(toAdd);
        }
    }

    //Return "1.6.14" in "ivy-1.6.14.xml"
    public static String getVersionFromIvyFilename(String filename) {
        // Index 4 skips the "ivy-" prefix, and the end is the first ".xml", so "ivy-.xml" yields
        // an empty revision.
        return filename.substring(4, filename.indexOf(".xml"));
    }

    /**
     * Any index other than 0, 1 or 2, including negatives, maps to major; getIndex is the inverse.
     */
    public static VersionFilterType getVersionFilterType(int index) {
        switch (index) {
            case 0:
                return VersionFilterType.build;
            case 1:
                return VersionFilterType.fix;
            case 2:
                return VersionFilterType.minor;
            default:
                return VersionFilterType.major;
        }
    }

    public static String convertVersion(String version, VersionFilterType type) {
        StringTokenizer versionTokenizer = new StringTokenizer(version, ".");
        //Do nothing if version is simple
        String convertedVersion = version;
        if (type == VersionFilterType.fix) {
            //Only getting the first 3 tokens
            if (versionTokenizer.countTokens() > 3) {
                convertedVersion = versionTokenizer.nextToken() + '.';//major
                convertedVersion += versionTokenizer.nextToken() + '.';//minor
                convertedVersion += versionTokenizer.nextToken() + '+';//fix
            }
        } else if (type == VersionFilterType.minor) {
            //Only getting the first 2 tokens
            if (versionTokenizer.countTokens() > 2) {
                convertedVersion = versionTokenizer.nextToken() + '.';//major                    
                convertedVersion += versionTokenizer.nextToken() + '+';//minor
            }
        } else if (type == VersionFilterType.major) {
            //Only getting the first token
            if (versionTokenizer.countTokens() > 1) {
                convertedVersion = versionTokenizer.nextToken() + '+';//major                    
            }
        }
        return convertedVersion;
    }

    //Return the index of the filter type
    public static int getIndex(VersionFilterType filter) {
        // A null filter falls through to 3, the same index as major.
        if (filter == VersionFilterType.build) {
            return 0;
        }
        if (filter == VersionFilterType.fix) {
            return 1;
        }
        if (filter == VersionFilterType.minor) {
            return 2;
        }
        return 3;
    }

}
