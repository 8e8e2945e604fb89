/*
 * Bridges ORM lifecycle listeners to a single EntityEventHandler bound to one MetaEntity. Every
 * create, update and delete callback becomes one handleEvent call, with a row built from what that
 * event carries. Load events split two ways: a find becomes a single-row call, while any other
 * load is wrapped as a batch and goes to handleBatchEvent. Handlers that keep the default batch
 * method therefore throw on non-find loads.
 */
package jmms.engine.event;

import jmms.core.model.MetaEntity;

import leap.orm.event.CreateEntityEvent;
import leap.orm.event.DeleteEntityEvent;
import leap.orm.event.LoadEntityEvent;
import leap.orm.event.PostCreateListener;
import leap.orm.event.PostDeleteListener;
import leap.orm.event.PostLoadListener;
import leap.orm.event.PostUpdateListener;
import leap.orm.event.PreCreateListener;
import leap.orm.event.PreDeleteListener;
import leap.orm.event.PreUpdateListener;
import leap.orm.event.UpdateEntityEvent;

public class EntityEventHandlerListeners implements PreCreateListener, PostCreateListener, PreUpdateListener, PostUpdateListener, PreDeleteListener, PostDeleteListener, PostLoadListener {

    private final MetaEntity entity;
    private final EntityEventHandler handler;

    public EntityEventHandlerListeners(MetaEntity entity, EntityEventHandler handler) {
        this.entity = entity;
        this.handler = handler;
    }

    @Override
    public void preCreateEntity(CreateEntityEvent e) {
        // Create events carry no separate id, so the row reads the id from the record through its
        // mapping.
        handler.handleEvent(entity, e, new EntityRowImpl(e.getEntity()));
    }

    @Override
    public void postCreateEntity(CreateEntityEvent e) {
        handler.handleEvent(entity, e, new EntityRowImpl(e.getEntity()));
    }

    @Override
    public void preUpdateEntity(UpdateEntityEvent e) {
        // Update events supply the id directly, alongside the record.
        handler.handleEvent(entity, e, new EntityRowImpl(e.getEntity(), e.getId()));
    }

    @Override
    public void postUpdateEntity(UpdateEntityEvent e) {
        handler.handleEvent(entity, e, new EntityRowImpl(e.getEntity(), e.getId()));
    }

    @Override
    public void preDeleteEntity(DeleteEntityEvent e) {
        // Delete rows carry only the id, so their record is null.
        handler.handleEvent(entity, e, new EntityRowImpl(e.getId()));
    }

    @Override
    public void postDeleteEntity(DeleteEntityEvent e) {
        handler.handleEvent(entity, e, new EntityRowImpl(e.getId()));
    }

    @Override
    public void postLoadEntity(LoadEntityEvent e) {
        if (e.isFind()) {
            // A find is taken to carry one row, and only the first row the iterator yields is
            // handed to the handler.
            LoadEntityEvent.Row row = e.iterator().next();
            handler.handleEvent(entity, e, new EntityRowImpl(row.getEntity(), row.getId()));
        } else {
            // The rows adapter reads the event lazily instead of copying its rows.
            QueryEntityEventRows rows = new QueryEntityEventRows(e);
            handler.handleBatchEvent(entity, e, rows);
        }
    }
}
