package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class FixQueryUtils {
  final static Logger logger = LoggerFactory.getLogger(FixQueryUtils.class);

  /**
   * Matches every unit; this is returned when no id is given.
   */
  private static final IQuery<IInstallableUnit> ALL_UNITS = QueryUtil.createMatchQuery(ExpressionUtil.TRUE_EXPRESSION);

  private static final IExpression MATCHIU_ID = ExpressionUtil.parse("id == $0");

  private static final IExpression MATCHIU_ID_AND_VERSION = ExpressionUtil.parse("id == $0 && version == $1");

  private static final IExpression MATCHIU_VERSION = ExpressionUtil.parse("version == $0");

  /**
   * Returns the latest and highest version installable unit for a given requirement
   *
   * @param requirement
   * @param metaRepo
   * @param monitor
   */
  public static IQueryResult<IInstallableUnit> queryLatestUnit(IRequirement requirement, IMetadataRepository metaRepo,
          IProgressMonitor monitor) {
    IQuery<IInstallableUnit> matchQuery = QueryUtil.createMatchQuery(requirement.getMatches());

    IQuery<IInstallableUnit> latestMatchQuery = QueryUtil.createLatestQuery(matchQuery);
    // The latest query keeps only the highest version per id among the matches.
    return metaRepo.query(latestMatchQuery, monitor);
  }

  /**
   * Create a query to match IInstallableUnit instances whose id matches the
   * given <code>id</code> and whose version matches the given
   * <code>version</code>.
   *
   * @param id      the identifier of the IInstallableUnit to match, or <code>null</code>
   * @param version the version of the IInstallableUnit to match, or <code>null</code>
   * @return an IQuery that matches the given IInstallableUnit
   */
  public static IQuery<IInstallableUnit> createIUQuery(String id, Version version) {
    // A null version and Version.emptyVersion are both treated as "no version", leaving only the
    // id filter.
    if (version != null && !version.equals(Version.emptyVersion)) {
      if (id == null) {
        return QueryUtil.createMatchQuery(MATCHIU_VERSION, version);
      }
      return QueryUtil.createMatchQuery(MATCHIU_ID_AND_VERSION, id, version);
    } else {
      return createIUQuery(id);
    }
  }

  /**
   * Create a query to match IInstallableUnit instances whose id is the given <code>installableUnitId</code>.
   *
   * @param installableUnitId the identifier of the IInstallableUnit to match, or <code>null</code>
   * @return an IQuery that matches the given IInstallableUnit
   */
  public static IQuery<IInstallableUnit> createIUQuery(String installableUnitId) {
    if (installableUnitId == null) {
      return ALL_UNITS;
    }
    return QueryUtil.createMatchQuery(MATCHIU_ID, installableUnitId);
  }

  /**
   * Returns all the fixes from Provisioning System by applying an filter
   * based on {@code fixName} and {@code fixVersion} and {@code repository}.
   *
   * @param fixName     the fix name
   * @param fixVersion  the fix version
   * @param metadataRepo
   * @return All IInstallableUnit objects that matches the filter criterias
   */
  public static Set<IInstallableUnit> getInstallableUnits(String fixName, Version fixVersion,
          IMetadataRepository metadataRepo) {
    if (metadataRepo == null) {
      return new HashSet<>();
    }
    // create a query to get the fixes which the match fix product name
    // and version
    IQuery<IInstallableUnit> fixQuery = createIUQuery(fixName, fixVersion);
    IQueryResult<IInstallableUnit> fixQueryResult = metadataRepo.query(fixQuery, null);
    return fixQueryResult != null && !fixQueryResult.isEmpty() ? fixQueryResult.toSet() : new HashSet<>();
  }

  /**
   * Queries the given repository for the latest units matching the requirement,
   * or for the exact match of the requirement.
   *
   * @param req
   * @param metaRepo
   * @param monitor
   * @param isLatestQuery
   */
  public static IQueryResult<IInstallableUnit> queryUnitByParameters(IRequirement req, IMetadataRepository metaRepo, IProgressMonitor monitor,
          boolean isLatestQuery) {
    IQuery<IInstallableUnit> matchQuery = QueryUtil.createMatchQuery(req.getMatches());
    IQuery<IInstallableUnit> query = null;
    if (isLatestQuery) {
      query = QueryUtil.createLatestQuery(matchQuery);
    } else {

      // For a non-latest query, the exact query is built from the requirement's parameters instead
      // of from matchQuery.
      query = getExactMatchQueryByRequirement(req);
    }
    return metaRepo.query(query, monitor);
  }

  /**
   * Returns the query for an exact InstallableUnit Match based on given requirement
   *
   * @param requirement
   */
  private static IQuery<IInstallableUnit> getExactMatchQueryByRequirement(IRequirement requirement) {
    // Expects the fix id at parameter index 0 and the minimum version at index 2.
    Object[] requirementParams = requirement.getMatches().getParameters();

    String requirementFixId = requirementParams[0].toString();
    VersionRange versionRange = null;
    String requirementMinVersion = null;
    try {
      requirementMinVersion = requirementParams[2].toString();
      String requirementMaxVersion = requirementMinVersion.substring(0, requirementMinVersion.indexOf("-") + 1).concat("9999");
      versionRange = new VersionRange(Version.create(requirementMinVersion.toString()), true,
              Version.create(requirementMaxVersion), /* Including */ true);
    } catch (Exception e) {
      // If parsing fails, versionRange stays null and the query is still created with a null
      // range.
      logger.error("Version range of fix requirement " + requirementFixId + " is in invalid format. Requirement min version is: " + requirementMinVersion
              + " Requirement max version is: " + (requirementParams.length > 3 ? String.valueOf(requirementParams[3]) : null));
    }

    return QueryUtil.createIUQuery(requirementFixId.toString(), versionRange);
  }
}
