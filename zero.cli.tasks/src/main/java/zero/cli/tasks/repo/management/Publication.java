/*
 * Holds what gets published: public type, name, conf and ext fields set through the overloaded
 * constructors. Ordering, equality and hashing all depend on type, name and conf, while ext only
 * feeds getExt.
 */
package zero.cli.tasks.repo.management;

/**
 *  Used durring publishing to encapsulate the information about what gets
 *  published.
 *
 */
public class Publication implements Comparable<Publication>
{
    public String name = null;
    public String type = null;
    public String conf = null;
    public String ext = null;

    public Publication() {}

    public Publication(String type)
    {
        this.type = type;
    }

    public Publication(String type,String name)
    {
        this.name = name;
        this.type = type;
    }

    public Publication(String type,String name,String conf)
    {
        this.name = name;
        this.type = type;
        this.conf = conf;
    }

    public Publication(String type,String name,String conf, String ext)
    {
        this.name = name;
        this.type = type;
        this.conf = conf;
        this.ext = ext;
    }

    public int compareTo(Publication other)
    {
        // Sorts by the text from toString. For example, "jar:core" comes before "zip".
        return toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if(o != null)
        {
            // Any object whose toString yields the same text counts as equal, not just another
            // Publication.
            result = toString().equals(o.toString());
        }

        return result;
    }

    @Override
    public String toString()
    {
        // Fields are joined with ':' and null ones are skipped. For example, type "jar" with name
        // "core" and no conf gives "jar:core", and a null type starts the text with "null".
        String result = type;
        if(name != null)
        {
            result += ":" + name;
        }
        if(conf != null)
        {
            result += ":" + conf;
        }

        return result;
    }

    public String getExt()
    {
        // A null or empty ext falls back to the type, so type "zip" with no ext yields "zip".
        if (ext == null || ext.length() == 0)
            return type;
        else
            return ext;
    }
    
    @Override
    public int hashCode() 
    {
        // Uses seed 25 and multiplier 15 over name, type and conf in that order, with null fields
        // adding 0.
        int hash = 25;

        hash = 15 * hash + (null == name ? 0 : name.hashCode());
        hash = 15 * hash + (null == type ? 0 : type.hashCode());
        hash = 15 * hash + (null == conf ? 0 : conf.hashCode());

        return hash;
    }
}
