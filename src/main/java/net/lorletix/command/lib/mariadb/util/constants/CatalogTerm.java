package net.lorletix.command.lib.mariadb.util.constants;

/**
 * Chooses whether metadata presents databases as catalogs or as schemas.
 */
public enum CatalogTerm {
  /** Object calls catalog in UI, and methods use Catalog. */
  UseCatalog,

  /** Object calls schema in UI, and methods use Schema. */
  UseSchema;
}
