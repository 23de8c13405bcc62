package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.ivy.core.cache.ResolutionCacheManager;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ConfigurationResolveReport;
import org.apache.ivy.plugins.report.XmlReportOutputter;
import org.apache.ivy.plugins.report.XmlReportWriter;

/**
 * Ivy's XML report outputter (it keeps the name "xml" and so takes the place of Ivy's own), which
 * besides the report in the resolution cache writes a copy of each configuration's report,
 * <org>-<module>-<conf>.xml, into the report folder of the module.
 */
public class ZeroXmlReportOutputter extends XmlReportOutputter {

    private File reportParentDir;

    public void setReportParentDir(File reportParentDir) {
        this.reportParentDir = reportParentDir;
    }

    @Override
    public void output(ConfigurationResolveReport report, String resolveId, String[] confs,
            ResolutionCacheManager cacheMgr) throws IOException {
        // The cache report is written first; if that throws, no copy is made.
        super.output(report, resolveId, confs, cacheMgr);
        // With no folder set, this behaves as Ivy's own outputter.
        if (reportParentDir != null) {
            ModuleRevisionId mrid = report.getModuleDescriptor().getModuleRevisionId();
            // For example, organisation "org1", module "app" and configuration "runtime" give
            // "org1-app-runtime.xml"; an existing file of that name is overwritten.
            File reportFile = new File(reportParentDir, mrid.getOrganisation() + "-" + mrid.getName() + "-"
                    + report.getConfiguration() + ".xml");
            try (OutputStream out = new FileOutputStream(reportFile)) {
                new XmlReportWriter().output(report, confs, out);
            }
        }
    }
}
