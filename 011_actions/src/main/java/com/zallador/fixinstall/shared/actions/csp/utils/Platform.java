package com.zallador.fixinstall.shared.actions.csp.utils;

/*
 * Enumeration used to define different platforms
 */
public enum Platform {
   
   /**
    * Names of the ZIP variant platforms that getPlatform can return.
    */
   WIN32,
   WIN64,
   SOL32,
   SOL64,
   SOLAMD64,
   HP32,
   HP64,
   HPIT64,
   AIX32,
   AIX64,
   LNX32,
   LNX64
}
