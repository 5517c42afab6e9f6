/*
 * Builds the FixRepo subclass that matches the repository type. Some overloads take a ready URL,
 * while others build one from the server, repository name and SSL flag through RepositoryUtil;
 * every overload ends in the three-argument method.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.FixRepoImage;
import com.zallador.fixinstall.app.FixRepoMirror;
import com.zallador.fixinstall.app.FixRepoRemote;

public class RepositoryFactory {
  
  public static FixRepo createFixRepo(FixRepo.RepoType repoType, String url, String spmSessionID) throws Exception {
    FixRepo fixRepo = null;
    // Only REMOTE, MIRROR and IMAGE are handled, and only the mirror repository receives the
    // session ID; any other type, including null, leaves fixRepo null and raises
    // IllegalArgumentException.
    if (repoType == FixRepo.RepoType.REMOTE) {
      fixRepo = new FixRepoRemote(url);
    } else if (repoType == FixRepo.RepoType.MIRROR) {
      fixRepo = new FixRepoMirror(spmSessionID, url);
    } else if (repoType == FixRepo.RepoType.IMAGE) {
      fixRepo = new FixRepoImage(url);
    }

    if (fixRepo == null) {
      throw new IllegalArgumentException("Invalid repo type: " + repoType);
    }
    return fixRepo;
  }
  
  public static FixRepo createFixRepo(FixRepo.RepoType repoType, String url) throws Exception {
    // With no session ID an empty string is passed, which only matters for MIRROR, since other
    // types ignore it.
    return createFixRepo(repoType, url, "");
  }

  public static FixRepo createFixRepo(FixRepo.RepoType repoType, String repoServer, String repoName, boolean isSslEnabled)
      throws Exception {
    return createFixRepo(repoType, RepositoryUtil.getFixRepositoryURIString(repoType, repoServer, repoName, isSslEnabled), "");
  }

  public static FixRepo createFixRepo(FixRepo.RepoType repoType, String repoServer, String repoName, boolean isSslEnabled, String spmSessionID)
      throws Exception {
    return createFixRepo(repoType, RepositoryUtil.getFixRepositoryURIString(repoType, repoServer, repoName, isSslEnabled), spmSessionID);
  }

}
