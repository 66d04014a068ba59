/*
 * Registers a persistent class with an already built Hibernate session factory by writing into
 * private maps of SessionFactoryImpl through reflection. updateSessionFactory builds a mapping
 * from the configuration and prepares temporary tables. It creates the identifier generator and
 * stores it under the entity name, then creates the entity persister and stores it, its class
 * metadata and an import of the entity name to itself. Only after that does it call
 * postInstantiate. getField looks up fields by name, so the map names used here must match fields
 * declared on SessionFactoryImpl.
 */
package com.renretec.linkserver.dao;

import java.lang.reflect.Field;
import java.util.Map;

import org.hibernate.engine.spi.Mapping;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.spi.PersisterFactory;

/**
 * Makes a class mapped after the session factory was built usable by that factory, without
 * rebuilding it: the factory gets the identifier generator of the entity, a persister for it, its
 * class metadata, and the entity name as an HQL import.
 */
public class SessionHelper
{
  /**
   * The class must be a root class already in the factory's configuration. DaoFactory made the
   * class metadata map of the factory mutable when building it.
   */
  @SuppressWarnings("unchecked")
  public static void updateSessionFactory(DaoFactory factory, PersistentClass pc) throws DaoException
  {
    try
    {
      SessionFactoryImpl sessionFactory = factory.getSessionFactory();
      Mapping mapping = factory.getConfiguration().buildMapping();

      // Temporary tables are prepared with the factory's dialect before the persister is built
      // from the class.
      pc.prepareTemporaryTables(mapping, sessionFactory.getDialect());

      // The persister takes its identifier generator from the factory, so it is registered first.
      IdentifierGenerator generator = pc.getIdentifier().createIdentifierGenerator(factory.getConfiguration().getIdentifierGeneratorFactory(), sessionFactory.getDialect(), sessionFactory.getSettings().getDefaultCatalogName(), sessionFactory.getSettings().getDefaultSchemaName(), (RootClass) pc);
      ((Map<String, IdentifierGenerator>) getField(sessionFactory, "identifierGenerators")).put(pc.getEntityName(), generator);

      PersisterFactory persisterFactory = sessionFactory.getServiceRegistry().getService(PersisterFactory.class);
      EntityPersister persister = persisterFactory.createEntityPersister(pc, null, null, sessionFactory, mapping);

      ((Map<String, EntityPersister>) getField(sessionFactory, "entityPersisters")).put(pc.getEntityName(), persister);
      ((Map<String, Object>) getField(sessionFactory, "classMetadata")).put(pc.getEntityName(), persister.getClassMetadata());
      ((Map<String, String>) getField(sessionFactory, "imports")).put(pc.getEntityName(), pc.getEntityName());

      // postInstantiate runs last, once the persister can already be found in the factory's maps
      // under the entity name.
      persister.postInstantiate();
    }
    catch (Exception ex)
    {
      // Any failure, reflective or from Hibernate, becomes a DaoException with the same message;
      // entries put into the maps before the failure stay there.
      throw new DaoException(ex.getMessage(), ex);
    }
  }

  private static Object getField(SessionFactoryImpl sessionFactory, String name) throws ReflectiveOperationException
  {
    // getDeclaredField finds only fields declared on SessionFactoryImpl itself, not inherited
    // ones; an unknown name throws NoSuchFieldException, which the caller wraps.
    Field field = SessionFactoryImpl.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(sessionFactory);
  }
}
