/*
 * Result holders for provisioning calls. The base carries an IStatus that stays null until set,
 * and each nested subclass adds the payload of one kind of call: a tree, readme, fix content,
 * update data, products or panels. Callers check the status first and read the payload only when
 * it shows success. Collections in ResolvedTree and ProcessedTree are copied on read, so what
 * callers receive cannot change the stored lists.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IFormattedFixContent;
import com.zallador.fixinstall.framework.IFormattedReadme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class defines the responses from all the methods of the IFixProvisionSession interface. The responses are
 * encapsulated in this class. The callers of the interface methods can simply access the required objects to
 * continue with rest of the tasks they want to do. In case of errors in the method they simple have to read the
 * IStatus object to proceed with appropriate error message and action.
 */
public abstract class ProvResponse
{
   IStatus status;

   public IStatus getStatus()
   {
      return status;
   }

   public void setStatus(IStatus status)
   {
      this.status = status;
   }

   public static class Tree extends ProvResponse
   {
      IFixTree fixTree;

      public IFixTree getFixTree()
      {
         return fixTree;
      }

      public void setFixTree(IFixTree fixTree)
      {
         this.fixTree = fixTree;
      }
   }

   public static class ResolvedTree extends ProvResponse
   {
      IFixTree fixTree;
      /**
       * Starts empty, so the getter returns an empty copy rather than null before any unit is
       * added.
       */
      private Collection<IInstallableUnit> unResolved = new ArrayList<>();

      public IFixTree getFixTree()
      {
         return fixTree;
      }

      public void setFixTree(IFixTree fixTree)
      {
         this.fixTree = fixTree;
      }

      public Collection<IInstallableUnit> getUnResolvedFixes()
      {
         return new ArrayList<>(unResolved);
      }

      /**
       * Appends a single unit; repeated calls accumulate rather than replace.
       */
      public void setUnResolvedFixes(IInstallableUnit unResolved)
      {
         this.unResolved.add(unResolved);
      }
   }

   public static class ProcessedTree extends ProvResponse
   {
      IFixTree fixTree;
      java.io.File installDir;
      /**
       * Each list starts empty, so its getter returns an empty copy rather than null before any
       * setter runs.
       */
      private Collection<IInstallableUnit> failedFixes = new ArrayList<>();
      private Collection<IInstallableUnit> resolvedFixes = new ArrayList<>();
      private Collection<IInstallableUnit> successfullyInstalled = new ArrayList<>();

      public IFixTree getFixTree()
      {
         return fixTree;
      }

      public void setFixTree(IFixTree fixTree)
      {
         this.fixTree = fixTree;
      }

      public java.io.File getInstallDir()
      {
         return installDir;
      }

      public void setInstallDir(java.io.File installDir)
      {
         this.installDir = installDir;
      }

      public Collection<IInstallableUnit> getFailedFixes()
      {
         return new ArrayList<>(failedFixes);
      }

      /**
       * Adds one failed unit per call.
       */
      public void setFailedFix(IInstallableUnit failedFixes)
      {
         this.failedFixes.add(failedFixes);
      }

      public Collection<IInstallableUnit> getResolvedFixes()
      {
         return new ArrayList<>(resolvedFixes);
      }

      /**
       * Stores a copy, so later changes to the argument do not reach this response.
       */
      public void setResolvedFixes(Collection<IInstallableUnit> resolvedFixes)
      {
         this.resolvedFixes = new ArrayList<>(resolvedFixes);
      }

      public Collection<IInstallableUnit> getSuccessfullyInstalled()
      {
         return new ArrayList<>(successfullyInstalled);
      }

      /**
       * Removes failedIUs from the given collection itself before copying it. Example: installed
       * A, B and C with failed B stores A and C, and leaves the caller's collection holding A and
       * C as well.
       */
      public void setSuccessfullyInstalled(Collection<IInstallableUnit> successfullyInstalled,
            Collection<IInstallableUnit> failedIUs)
      {
         successfullyInstalled.removeAll(failedIUs);
         this.successfullyInstalled = new ArrayList<>(successfullyInstalled);
      }
   }

   public static class Readme extends ProvResponse
   {
      IFormattedReadme readme;

      public IFormattedReadme getReadme()
      {
         return readme;
      }

      public void setReadme(IFormattedReadme readme)
      {
         this.readme = readme;
      }
   }

   public static class FixContent extends ProvResponse
   {
      IFormattedFixContent fixContent;

      public void setFixContent(IFormattedFixContent fixContent)
      {
         this.fixContent = fixContent;
      }

      public IFormattedFixContent getFixContent()
      {
         return fixContent;
      }
   }

   public static class SelfUpdate extends ProvResponse
   {
      boolean ignore;
      boolean selfUpdateAvailable;
      String installedVersion;
      String availableVersion;
      /**
       * Defaults treat the update as compatible with the running Java and require class version 0
       * until the setters say otherwise.
       */
      boolean sumUpdateCompatibleWithJava = true;
      int classVersionRequired = 0;

      public void setClassVersionRequired(int iClassVersionRequired)
      {
         classVersionRequired= iClassVersionRequired;
      }

      public int getClassVersionRequired()
      {
         return classVersionRequired;
      }

      public void setSumUpdateCompatibleWithJavaVer(boolean b)
      {
         sumUpdateCompatibleWithJava= b;
      }

      public boolean isSumUpdateCompatibleWithJava()
      {
         return sumUpdateCompatibleWithJava;
      }

      public boolean isIgnore()
      {
         return ignore;
      }

      public void setIgnore(boolean ignore)
      {
         this.ignore = ignore;
      }

      public boolean isSelfUpdateAvailable()
      {
         return selfUpdateAvailable;
      }

      public void setSelfUpdateAvailable(boolean selfUpdateAvailable)
      {
         this.selfUpdateAvailable = selfUpdateAvailable;
      }

      public String getInstalledVersion()
      {
         return installedVersion;
      }

      public void setInstalledVersion(String installedVersion)
      {
         this.installedVersion = installedVersion;
      }

      public String getAvailableVersion()
      {
         return availableVersion;
      }

      public void setAvailableVersion(String availableVersion)
      {
         this.availableVersion = availableVersion;
      }
   }

   public static class ResolovedProducts extends ProvResponse
   {
      /**
       * Stores the given collection itself, so changes made by the caller afterwards show through.
       */
      Collection<IFixProduct> products;

      public Collection<IFixProduct> getProducts()
      {
         return products;
      }

      public void setProducts(Collection<IFixProduct> products)
      {
         this.products = products;
      }
   }

   public static class Panels extends ProvResponse
   {
      /**
       * Holds at most one wrapper per panel instance, because wrapper equality compares panels by
       * identity.
       */
      Set<ProductPanelWrapper> panels;

      public Set<ProductPanelWrapper> getPanels()
      {
         return panels;
      }

      public void setPanels(Set<ProductPanelWrapper> panels)
      {
         this.panels = panels;
      }
   }
}
