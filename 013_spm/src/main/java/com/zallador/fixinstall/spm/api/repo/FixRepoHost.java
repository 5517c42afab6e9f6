/*
 * Lists the predefined fix repositories, each constant pairing a server host with a repository
 * name and a production flag. Only the first constant is marked production; every other constant
 * uses the two-argument constructor, which sets the flag to false. The static helpers split the
 * constants by that flag, in declaration order, because EnumSet iterates by ordinal. getGAFixRepo
 * maps any constant to the GA_Fix_Repo entry on the same server. FixRepoDescRemote reads server
 * and repo directly to build its URIs.
 */
package com.zallador.fixinstall.spm.api.repo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

public enum FixRepoHost {

    /**
     * This is the only constant built with the three-argument constructor, so
     * getProductionPreDefinedRepos returns it alone and getGAFixRepo maps it to itself.
     */
    EMPOWER_REPO("fixserver.example", "prodRepo", true),

    /**
     * Each of the six internal servers below carries the same ten repository names. One of them is
     * GA_Fix_Repo, which getGAFixRepo relies on to find a match for every server.
     */
    AQUARIUS_VA_CDREPO("internal-repo-a.example", "CDRepo"),
    AQUARIUS_VA_DEVREPO("internal-repo-a.example", "devRepo"),
    AQUARIUS_VA_QAREPO("internal-repo-a.example", "QARepo"),
    AQUARIUS_VA_PIFIXREPO("internal-repo-a.example", "PI_Fix_Repo"),
    AQUARIUS_VA_COLLECORREPO("internal-repo-a.example", "collectorRepo"),
    AQUARIUS_VA_INTREPO("internal-repo-a.example", "intRepo"),
    AQUARIUS_VA_PRODSYNCREPO("internal-repo-a.example", "prodSyncRepo"),
    AQUARIUS_VA_GAFIXREPO("internal-repo-a.example", "GA_Fix_Repo"),
    AQUARIUS_VA_STAGINGGA_FROM_INT("internal-repo-a.example", "StagingGAFromIntRepo"),
    AQUARIUS_VA_STAGINGGA_FROM_QA("internal-repo-a.example", "StagingGAFromQARepo"),

    AQUARIUS_BG_CDREPO("internal-repo-b.example", "CDRepo"),
    AQUARIUS_BG_DEVREPO("internal-repo-b.example", "devRepo"),
    AQUARIUS_BG_QAREPO("internal-repo-b.example", "QARepo"),
    AQUARIUS_BG_PIFIXREPO("internal-repo-b.example", "PI_Fix_Repo"),
    AQUARIUS_BG_COLLECORREPO("internal-repo-b.example", "collectorRepo"),
    AQUARIUS_BG_INTREPO("internal-repo-b.example", "intRepo"),
    AQUARIUS_BG_PRODSYNCREPO("internal-repo-b.example", "prodSyncRepo"),
    AQUARIUS_BG_GAFIXREPO("internal-repo-b.example", "GA_Fix_Repo"),
    AQUARIUS_BG_STAGINGGA_FROM_INT("internal-repo-b.example", "StagingGAFromIntRepo"),
    AQUARIUS_BG_STAGINGGA_FROM_QA("internal-repo-b.example", "StagingGAFromQARepo"),

    AQUARIUS_DAE_CDREPO("internal-repo-c.example", "CDRepo"),
    AQUARIUS_DAE_DEVREPO("internal-repo-c.example", "devRepo"),
    AQUARIUS_DAE_QAREPO("internal-repo-c.example", "QARepo"),
    AQUARIUS_DAE_PIFIXREPO("internal-repo-c.example", "PI_Fix_Repo"),
    AQUARIUS_DAE_COLLECORREPO("internal-repo-c.example", "collectorRepo"),
    AQUARIUS_DAE_INTREPO("internal-repo-c.example", "intRepo"),
    AQUARIUS_DAE_PRODSYNCREPO("internal-repo-c.example", "prodSyncRepo"),
    AQUARIUS_DAE_GAFIXREPO("internal-repo-c.example", "GA_Fix_Repo"),
    AQUARIUS_DAE_STAGINGGA_FROM_INT("internal-repo-c.example", "StagingGAFromIntRepo"),
    AQUARIUS_DAE_STAGINGGA_FROM_QA("internal-repo-c.example", "StagingGAFromQARepo"),

    AQUARIUS_BLR_CDREPO("internal-repo-d.example", "CDRepo"),
    AQUARIUS_BLR_DEVREPO("internal-repo-d.example", "devRepo"),
    AQUARIUS_BLR_QAREPO("internal-repo-d.example", "QARepo"),
    AQUARIUS_BLR_PIFIXREPO("internal-repo-d.example", "PI_Fix_Repo"),
    AQUARIUS_BLR_COLLECORREPO("internal-repo-d.example", "collectorRepo"),
    AQUARIUS_BLR_INTREPO("internal-repo-d.example", "intRepo"),
    AQUARIUS_BLR_PRODSYNCREPO("internal-repo-d.example", "prodSyncRepo"),
    AQUARIUS_BLR_GAFIXREPO("internal-repo-d.example", "GA_Fix_Repo"),
    AQUARIUS_BLR_STAGINGGA_FROM_INT("internal-repo-d.example", "StagingGAFromIntRepo"),
    AQUARIUS_BLR_STAGINGGA_FROM_QA("internal-repo-d.example", "StagingGAFromQARepo"),

    AQUARIUS_IL_CDREPO("internal-repo-e.example", "CDRepo"),
    AQUARIUS_IL_DEVREPO("internal-repo-e.example", "devRepo"),
    AQUARIUS_IL_QAREPO("internal-repo-e.example", "QARepo"),
    AQUARIUS_IL_PIFIXREPO("internal-repo-e.example", "PI_Fix_Repo"),
    AQUARIUS_IL_COLLECORREPO("internal-repo-e.example", "collectorRepo"),
    AQUARIUS_IL_INTREPO("internal-repo-e.example", "intRepo"),
    AQUARIUS_IL_PRODSYNCREPO("internal-repo-e.example", "prodSyncRepo"),
    AQUARIUS_IL_GAFIXREPO("internal-repo-e.example", "GA_Fix_Repo"),
    AQUARIUS_IL_STAGINGGA_FROM_INT("internal-repo-e.example", "StagingGAFromIntRepo"),
    AQUARIUS_IL_STAGINGGA_FROM_QA("internal-repo-e.example", "StagingGAFromQARepo"),

    AQUARIUS_CHN_CDREPO("internal-repo-f.example", "CDRepo"),
    AQUARIUS_CHN_DEVREPO("internal-repo-f.example", "devRepo"),
    AQUARIUS_CHN_QAREPO("internal-repo-f.example", "QARepo"),
    AQUARIUS_CHN_PIFIXREPO("internal-repo-f.example", "PI_Fix_Repo"),
    AQUARIUS_CHN_COLLECORREPO("internal-repo-f.example", "collectorRepo"),
    AQUARIUS_CHN_INTREPO("internal-repo-f.example", "intRepo"),
    AQUARIUS_CHN_PRODSYNCREPO("internal-repo-f.example", "prodSyncRepo"),
    AQUARIUS_CHN_GAFIXREPO("internal-repo-f.example", "GA_Fix_Repo"),
    AQUARIUS_CHN_STAGINGGA_FROM_INT("internal-repo-f.example", "StagingGAFromIntRepo"),
    AQUARIUS_CHN_STAGINGGA_FROM_QA("internal-repo-f.example", "StagingGAFromQARepo");

    /**
     * These fields are package-private, so classes in this package such as FixRepoDescRemote read
     * them directly; the getters return the same values.
     */
    String server;
    String repo;
    private boolean production;

    /**
     * Constants built with this constructor are never production.
     */
    FixRepoHost(String server, String repo) {
        this.server = server;
        this.repo = repo;
        this.production = false;
    }

    FixRepoHost(String server, String repo, boolean production) {
    	this.server = server;
    	this.repo = repo;
    	this.production = production;
	}

    public String getServer() {
        return server;
    }

    public String getRepo() {
        return repo;
    }

    /**
     * Checks if this repository is a production repository.
     * @return  true if this repository is a production repository, false otherwise
     */
    public boolean isProduction() {
		return production;
    }

    /**
     * For a non-production constant, this searches the internal constants for the first one on the
     * same server whose repository name is exactly GA_Fix_Repo. For example, AQUARIUS_BG_DEVREPO
     * resolves to AQUARIUS_BG_GAFIXREPO, and a GA_Fix_Repo constant resolves to itself. The
     * IllegalStateException is raised only when a server has no such entry, and each current
     * internal server has one.
     */
    public FixRepoHost getGAFixRepo() {
    	final FixRepoHost gaFixRepo;
    	if (isProduction()) {
			gaFixRepo = this;
		} else {
            // Inside the lambdas, repo.server and repo.repo belong to the candidate constant,
            // while the bare server is this constant's own field.
            gaFixRepo = getInternalPreDefinedRepos().stream()
            										.filter(repo -> repo.server.equals(server))
            										.filter(repo -> "GA_Fix_Repo".equals(repo.repo))
            										.findFirst()
            										.orElseThrow(() -> new IllegalStateException(String.format("Cannot find GA_Fix_Repo for '%s'", server)));
        }
        return gaFixRepo;
	}

	/**
	 * Each call builds a new list, so callers may change it without affecting other callers; order
	 * follows declaration.
	 */
	public static Collection<FixRepoHost> getProductionPreDefinedRepos() {
		EnumSet<FixRepoHost> all = EnumSet.allOf(FixRepoHost.class);
		Collection<FixRepoHost> ret = new ArrayList<FixRepoHost>();
		for (FixRepoHost repo : all) {
			if (repo.isProduction()) {
				ret.add(repo);
			}
		}
		return ret;
	}

	/**
	 * This is the complement of the production list; together the two lists cover every constant
	 * exactly once.
	 */
	public static Collection<FixRepoHost> getInternalPreDefinedRepos() {
		EnumSet<FixRepoHost> all = EnumSet.allOf(FixRepoHost.class);
		Collection<FixRepoHost> ret = new ArrayList<FixRepoHost>();
		for (FixRepoHost repo : all) {
			if (!repo.isProduction()) {
				ret.add(repo);
			}
		}
		return ret;
	}

	/**
	 * Copies every constant into a fresh list in declaration order, with no filtering.
	 */
	public static Collection<FixRepoHost> getAllPreDefinedRepos() {
		EnumSet<FixRepoHost> all = EnumSet.allOf(FixRepoHost.class);
		Collection<FixRepoHost> ret = new ArrayList<FixRepoHost>();
		for (FixRepoHost repo : all) {
				ret.add(repo);
		}
		return ret;
	}
}
