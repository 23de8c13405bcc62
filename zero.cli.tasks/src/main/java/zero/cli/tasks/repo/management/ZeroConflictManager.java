/*
 * Resolves Ivy dependency conflicts by choosing the newest revision that every conflicting
 * request's version constraint accepts, rather than simply the latest one. If any resolved
 * revision is dynamic, it returns null so the decision is made later. If no candidate satisfies
 * all requests, it builds a report that lists the conflicting ids and, for each caller, the chain
 * of modules leading to it (collected recursively by getCallers), logs it as severe and throws
 * ZeroConflictException.
 */
package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;
import org.apache.ivy.plugins.conflict.LatestConflictManager;
import org.apache.ivy.plugins.version.VersionMatcher;

import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

public class ZeroConflictManager extends LatestConflictManager {

    private static final String CLASS_NAME = ZeroConflictManager.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public Collection resolveConflicts(IvyNode parent, Collection conflicts) {
        // Zero or one node means there is nothing to choose between, so the collection is returned
        // unchanged.
        if (conflicts.size() < 2) {
            return conflicts;
        }
        
        final VersionMatcher versionMatcher = getSettings().getVersionMatcher();
        Iterator iter = conflicts.iterator();
        while (iter.hasNext()) {
            IvyNode node = (IvyNode) iter.next();
            ModuleRevisionId mrid = node.getResolvedId();
            if (versionMatcher.isDynamic(mrid)) {
                // dynamic revision involved => we can't solve this conflict now
                return null;
            }
        }
        // The strategy's sorted list is walked from the end, so the latest candidate is tried
        // first and the first one accepted wins.
        List sorted = getStrategy().sort(toArtifactInfo(conflicts));
        ListIterator sortedIter = sorted.listIterator(sorted.size());

        while (sortedIter.hasPrevious()) {
            LatestConflictManager.IvyNodeArtifactInfo info = (LatestConflictManager.IvyNodeArtifactInfo) sortedIter.previous();
            IvyNode node = info.getNode();

            boolean matched = true;
           
            Iterator otherIter = conflicts.iterator();
            while (otherIter.hasNext()) {
                IvyNode cnode = (IvyNode) otherIter.next();
                // Each node's requested id, which may be a range, must accept the candidate's
                // resolved id. For example, with requests [1.0,2.0[ and [1.5,3.0[ and candidates
                // 1.2, 1.8 and 2.5, candidate 2.5 fails the first request and 1.8 is returned.
                if (!versionMatcher.accept(cnode.getId(), node.getResolvedId())) {
                    matched = false;
                    break;
                }
            }
            if(matched){
                // Returning one node keeps it as the winner among the conflicting nodes.
                return Collections.singleton(node);
            }
        }

        // no revision satisfies all requirements, report the conflict and who requires each module
        StringBuilder msg = new StringBuilder(Messages.getString("ZeroResolveConflict"));
        // The first section lists each conflicting id on its own tab-indented line.
        Iterator nodeIter = conflicts.iterator();
        while (nodeIter.hasNext()) {
            IvyNode node = (IvyNode) nodeIter.next();
            msg.append('\t');
            msg.append(new Dependency(node.getId().toString()).toString());//org name revision
            msg.append('\n');
        }
        msg.append('\n');

        nodeIter = conflicts.iterator();
        while (nodeIter.hasNext()) {
            IvyNode node = (IvyNode) nodeIter.next();
            ModuleRevisionId id = node.getId();
            //the conflicting module, followed by the chains of modules that require it
            String parentName = Messages.getString("moduleRequiredBy", new Dependency(id.getOrganisation(), id.getName(), id.getRevision()).toString());
            msg.append(parentName);
            // Each caller contributes one line: its chain of ancestors from the outermost module
            // down to the direct caller, joined with "->".
            IvyNodeCallers.Caller[] callers  = node.getAllCallers();
            for(IvyNodeCallers.Caller caller : callers){
                msg.append('\t');
                List<IvyNode> _callers = new ArrayList<IvyNode>();
                getCallers(_callers, node.findNode(caller.getModuleRevisionId()));
                for(int i = 0; i < _callers.size(); i++){
                    ModuleRevisionId mrid = _callers.get(i).getDescriptor().getModuleRevisionId();
                    msg.append(new Dependency(mrid.getOrganisation(), mrid.getName(), mrid.getRevision()).toString());
                    if(i < _callers.size() - 1){
                        msg.append("->");
                    }
                }
                msg.append('\n');
            }

            if (nodeIter.hasNext()) {
                msg.append('\n');//add some space between each conflict
            }
        }
        LogHelper.log(log, Level.SEVERE, CLASS_NAME, "resolveConflicts", msg.toString());
        throw new ZeroConflictException(msg.toString());
    }

    /**
     * Depth-first: the ancestors are appended before the node itself, so for A requiring B
     * requiring C, getCallers(C) yields [A, B, C]. When a node has several callers, all of their
     * ancestries are appended in turn.
     */
    protected void getCallers(List<IvyNode> callers, IvyNode node){
        IvyNodeCallers.Caller[] allCallers = node.getAllCallers();
        for(IvyNodeCallers.Caller caller : allCallers){
            IvyNode parent = node.findNode(caller.getModuleRevisionId());
            if(parent != null){
                getCallers(callers, parent);
            }
        }
        callers.add(node);
    }
}
