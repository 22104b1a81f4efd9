/*
 * Keeps the versioned document schemas of one full-text index in memory, along with lookup maps.
 * One map links each attribute or field definition to the versions that contain it, and another
 * links each attribute id to the types it has used. When a schema storage is given, all schemas
 * are loaded at construction, readers pull in versions saved elsewhere at most once per update
 * interval, and new registrations get the next version number and are saved. Without a storage the
 * set lives only in memory and schemas may be removed. Reads run under the read lock, and every
 * change to the maps runs under the write lock except the load in the constructor.
 */
package com.e1c.fts.core;

import com.e1c.base.KeyValue;
import com.e1c.base.collection.ILineList;
import com.e1c.base.concurrent.ILock;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.concurrent.ITryLock;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.meta.MustSync;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Управление схемами индекса с возможностями:
 * <ul>
 * <li> кэширования, с периодической загрузкой схем из хранилища для работы с общей
 *      базой;
 * <li> хранения, записью и чтением из внешнего хранилища.
 * </ul>
 */
@Threadsafe
public class FtsIndexSchemas implements IFtsIndexSchemas {

    /**
     * Both locks come from one reentrant read-write lock, so readers share access while
     * registration, reload and removal are exclusive.
     */
    protected final ILock           readLock;
    protected final ITryLock        writeLock;

    protected final String          indexName;

    // Время последней синхронизации.
    protected volatile long         lastUpdated          = 0;

    // Минимальное время в мс. между обновлениями
    protected final int             minTimeBetweenUpdates;

    // последняя версия
    protected int                   lastVersion          = 0;

    // все схемы
    protected final Map<Integer, IFtsDocSchema>                 schemas       = new HashMap<>();

    // все версии для атрибута
    protected final Map<FtsAttrDef, Set<Integer>>               attrVersions = new HashMap<>();

    // все используемые атрибутом типы
    protected final Map<String, Map<FtsType, KeyValue<Integer, Integer>>> attrTypes = new HashMap<>();

    // все версии для поля
    protected final Map<FtsFieldDef, Set<Integer>>              fieldVersions = new HashMap<>();

    // хранилище схем
    protected final IFtsSchemaStorage schemaStorage;

    /**
     * Uses a one-minute throttle between storage polls.
     */
    public FtsIndexSchemas(String indexName, @Nullable IFtsSchemaStorage schemaStorage) {
        this(indexName, schemaStorage, Duration.ofMinutes(1));
    }

    public FtsIndexSchemas(String indexName, @Nullable IFtsSchemaStorage schemaStorage,
            Duration minTimeBetweenUpdates) {
        IReadWriteTryLock lock = new ReadWriteLocker(new ReentrantReadWriteLock());
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
        this.indexName = Objects.requireNonNull(indexName);
        this.schemaStorage = schemaStorage;
        // Stored as milliseconds in an int; Math.toIntExact throws ArithmeticException for an
        // interval longer than Integer.MAX_VALUE ms.
        this.minTimeBetweenUpdates = Math.toIntExact(minTimeBetweenUpdates.toMillis());

        // A null storage gives a purely in-memory set that starts empty.
        if (schemaStorage != null) {
            loadSchemas(schemaStorage);
        }
    }

    /**
     * Initial full load, run from the constructor before the object is shared, which is why it
     * touches the maps without a lock.
     */
    protected void loadSchemas(IFtsSchemaStorage schemaStorage) {
        // Stamped before the load, so a reader within the first interval skips polling.
        lastUpdated = System.currentTimeMillis();

        List<IFtsDocSchema> schemas = schemaStorage.loadSchemas();

        int lastVer = 0;
        for (IFtsDocSchema schema : schemas) {
            int ver = schema.getId().getSchemaVersion();
            // The highest version seen becomes lastVersion whatever the order; e.g. stored
            // versions 3, 1, 2 give 3.
            if (lastVer < ver) {
                lastVer = ver;
            }
            this.schemas.put(ver, schema);

            // Both indexes must be fed for each schema, or findMatchingSchema, findNearestSchema
            // and getAttrTypes will not see it.
            distributeVersion(schema);
            addAttrsTypes(schema);
        }

        lastVersion = lastVer;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * Возвращает схему по версии.
     *
     * @param version - версия
     * @return схема документа с заданной версией, 'null' если схемы нет
     */
    @Override
    public IFtsDocSchema getSchema(int version) {
        // Polls storage first, outside the read lock, so a version saved by another process can be
        // found.
        tryUpdateSchemas();

        readLock.lock();
        try {
            return getSchemaNoSync(version);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Возвращает последнюю версию схемы.
     *
     * @return последняя версия схемы, 'null' если схем нет
     */
    @Override
    @ReturnNull
    public IFtsDocSchema getLastSchema() {
        tryUpdateSchemas();

        readLock.lock();
        try {
            return getSchemaNoSync(lastVersion);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Возвращает последнюю версию используемых схем.
     */
    public int getLastVersion() {
        // Reads only the cached counter and does not poll storage, unlike getSchema and
        // getLastSchema.
        readLock.lock();
        try {
            return lastVersion;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Если похожая схема еще не зарегистрирована, то создает и регистрирует ее в хранилище.
     *
     * @param schema - проверяемая схема
     * @return Зарегистрированную схему
     */
    @Override
    public IFtsDocSchema registerSchema(IFtsDocSchema schema) {
        // без blocking если возможно
        IFtsDocSchema oldSchema = findMatchingSchema(schema);
        // Fast path: a match found under the read lock is returned without taking the write lock.
        if (oldSchema != null) {
            return oldSchema;
        }

        writeLock.lock();
        try {
            lastUpdated = System.currentTimeMillis();

            // проверить еще раз не появились ли в базе новые схемы
            loadNewSchemas();
            oldSchema = findMatchingSchema(schema);
            if (oldSchema != null) {
                return oldSchema;
            }

            // The reload just above makes the new number follow any version saved elsewhere
            // meanwhile; e.g. lastVersion 3 locally with 4 in storage makes this 5.
            int ver = lastVersion + 1;
            // The caller's object is not stored; the copy carrying the assigned version is what
            // gets indexed, saved and returned.
            IFtsDocSchema newSchema = schema.changeVersion(ver);
            schemas.put(ver, newSchema);
            lastVersion = ver;

            distributeVersion(newSchema);
            addAttrsTypes(newSchema);

            // Saved while the write lock is still held, so no other registration in this instance
            // can take the same number.
            saveSchema(newSchema);

            return newSchema;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns how many schemas were newly added, or 0 when the poll was skipped.
     */
    protected int tryUpdateSchemas() {
        // обновляемся не чаще чем раз в minTimeBetweenUpdates
        long now = System.currentTimeMillis();
        // E.g. with the default 60000 ms, lastUpdated 1000 and now 50000 differ by 49000, so no
        // poll happens.
        if (now - lastUpdated <= minTimeBetweenUpdates) {
            return 0;
        }
        // оптимизация - не лочимся пока не появится новая версия
        if (!hasNewSchemas()) {
            // Restarts the interval even when nothing new exists, so the existence probe runs at
            // most once per interval.
            lastUpdated = now;
            return 0;
        }

        // Блокируемся только при необходимости чтения из базы
        if (!writeLock.tryLock()) {
            // если не удалось локнуться то следующий циклом
            return 0;
        }

        // Reached only when tryLock succeeded; a busy writer leaves lastUpdated unchanged, so a
        // later call tries again.
        try {
            return loadNewSchemas();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Asks storage only about version lastVersion + 1; e.g. with lastVersion 4 it checks whether
     * version 5 exists.
     */
    protected boolean hasNewSchemas() {
        return schemaStorage != null && schemaStorage.isSchemaExists(lastVersion + 1);
    }

    /**
     * Runs under the write lock; returns how many of the schemas delivered by storage were not
     * already held.
     */
    protected int loadNewSchemas() {
        if (schemaStorage == null) {
            return 0;
        }

        // Hands storage the versions already held.
        Set<Integer> oldSchemas = schemas.keySet();

        ILineList<IFtsDocSchema> newSchemas = schemaStorage.loadSchemas(oldSchemas);
        int newLastVer = lastVersion;
        int nAlreadyHeld = 0;
        for (IFtsDocSchema sh : newSchemas) {
            int ver = sh.getId().getSchemaVersion();
            // putIfAbsent keeps the instance already held, so identity checks such as
            // containsSchemaNoSync stay valid for it, and only new versions are indexed.
            IFtsDocSchema prev = schemas.putIfAbsent(ver, sh);
            if (prev == null) {
                if (ver > newLastVer) {
                    newLastVer = ver;
                }

                distributeVersion(sh);
                addAttrsTypes(sh);
            } else {
                // Counts duplicates; e.g. 3 schemas returned with 1 already held gives a result of
                // 2.
                nAlreadyHeld++;
            }
        }

        if (lastVersion != newLastVer) {
            lastVersion = newLastVer;
        }

        return newSchemas.size() - nAlreadyHeld;
    }

    @Override
    public IFtsDocSchema removeSchema(IFtsDocSchema schema) {
        // Removal is allowed only for an in-memory set.
        if (schemaStorage != null) {
            throw new UnsupportedOperationException("Removing schemas from storage is not allowed!");
        }

        IFtsSchemaId schemaId = schema.getId();
        if (!indexName.equals(schemaId.getIndexName())) {
            throw new IllegalArgumentException("Illegal index: " + schemaId.getIndexName());
        }

        final int version = schemaId.getSchemaVersion();

        writeLock.lock();
        try {
            // Compared by identity, so an equal but different object removes nothing and yields
            // null.
            if (schemas.get(version) != schema) {
                return null;
            }
            IFtsDocSchema removed = schemas.remove(version);
            removed.getAttrs().forEach((attrId, attrDef) -> {
                Set<Integer> vers = attrVersions.get(attrDef);
                // Only the version is dropped; an attribute or field left with no versions keeps
                // its map entry with an empty set.
                vers.remove(version);

                // Decrements the number of schemas using this attribute's type and drops the type
                // at zero, so getAttrTypes stops reporting it; e.g. a count of 2 becomes 1 and the
                // type stays.
                Map<FtsType, KeyValue<Integer, Integer>> types = attrTypes.get(attrDef.id);
                types.compute(attrDef.type, (type, info) -> {
                    if (info != null) {
                        Integer cnt = --info.value;
                        if (cnt <= 0) {
                            return null;
                        }
                    }
                    return info;
                });
            });
            removed.getFields().forEach((key, field) -> {
                Set<Integer> vers = fieldVersions.get(field);
                vers.remove(version);
            });
            return removed;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Находит подходящую схему.
     *
     * @param schema проверяемая схема
     * @return найденная подходящая схема, 'null' если подходящей нет
     */
    @Override
    public IFtsDocSchema findMatchingSchema(IFtsDocSchema schema) {
        // Rejects a schema of another index with IllegalArgumentException before any lock is
        // taken.
        checkIndexName(schema);

        tryUpdateSchemas();

        readLock.lock();
        try {
            if (schemas.isEmpty()) {
                return null;
            }
            
            // A schema instance already held is its own match.
            if (containsSchemaNoSync(schema)) {
                return schema;
            }

            // Versions containing every attribute and field of the schema, of which the highest is
            // returned; e.g. with lastVersion 4, attribute A in {1,2,3} and field F in {2,3}, the
            // set is {2,3} and version 3 is returned.
            Set<Integer> versions = getIntersectedVersions(schema);
            if (versions.isEmpty()) {
                return null;
            }
            int max = -1;
            for (int v : versions) {
                if (v > max) {
                    max = v;
                }
            }
            return getSchemaNoSync(max);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Если найденная схема не подходит полностью, вернет ближайшую по неким параметрам.
     *
     * @param schema проверяемая схема
     * @return найденная подходящая схема, 'null' если подходящей нет
     */
    @Override
    @ReturnNull
    public IFtsDocSchema findNearestSchema(IFtsDocSchema schema) {
        // Same checks as findMatchingSchema, but instead of requiring every attribute and field it
        // scores each version by how many of them it shares.
        checkIndexName(schema);

        tryUpdateSchemas();

        readLock.lock();
        try {
            if (schemas.isEmpty()) {
                return null;
            }

            if (containsSchemaNoSync(schema)) {
                return schema;
            }
            // With a single stored version, that version is the answer.
            if (schemas.size() == 1) {
                return getLastSchema();
            }
            // строим мапу счетчиков версий
            Map<Integer, Integer> vers = new HashMap<>();
            // Each attribute or field adds 1 to every version containing it; e.g. attributes A in
            // {1,2} and B in {2} plus field F in {1} give version 1 a score of 2 and version 2 a
            // score of 2.
            schema.getAttrs().forEach((attrId, attrDef) -> {
                Set<Integer> attrVers = attrVersions.get(attrDef);
                if (attrVers != null) {
                    for (Integer ver : attrVers) {
                        vers.compute(ver, (k, v) -> {
                            return v == null ? 1 : v + 1;
                        });
                    }
                }
            });
            schema.getFields().forEach((key, field) -> {
                Set<Integer> fieldVers = fieldVersions.get(field);
                // entries могут отсутствовать
                if (fieldVers != null) {
                    for (Integer ver : fieldVers) {
                        vers.compute(ver, (k, v) -> {
                            return v == null ? 1 : v + 1;
                        });
                    }
                }
            });
            // Happens when none of the schema's attributes or fields occur in any stored version.
            if (vers.isEmpty()) {
                // ничего не нашли, используем последнюю схему
                return getLastSchema();
            }
            // ищем версию с наибольший счетчиком
            LineList<Map.Entry<Integer, Integer>> sortedVers = LineList.copy(vers.entrySet());
            // Sorted by score descending, then by version descending; in the example above the tie
            // between 1 and 2 picks version 2.
            sortedVers.sort((e1, e2) -> {
                int count1 = e1.getValue();
                int count2 = e2.getValue();
                int countComp = Integer.compare(count2, count1); // в обратном порядке
                if (countComp != 0) {
                    return countComp;
                }
                // при равенстве - наибольшую версию
                int ver1 = e1.getKey();
                int ver2 = e2.getKey();
                return Integer.compare(ver2, ver1); // в обратном порядке
            });
            int version = sortedVers.get(0).getKey();

            return getSchemaNoSync(version);
        } finally {
            readLock.unlock();
        }
    }

    protected void checkIndexName(IFtsDocSchema schema) {
        IFtsSchemaId schemaId = schema.getId();
        if (!indexName.equals(schemaId.getIndexName())) {
            throw new IllegalArgumentException("Illegal index: " + schemaId.getIndexName());
        }
    }

    /**
     * Builds {1..lastVersion}, e.g. {1,2,3,4} for lastVersion 4, as the start set that each
     * attribute and field narrows; a schema with no attributes or fields therefore matches
     * lastVersion.
     */
    protected Set<Integer> getAllVersions() {
        int lastVer = getLastVersion();
        Set<Integer> vers = new HashSet<>(lastVer);
        for (int i = 1; i <= lastVer; ++i) {
            vers.add(i);
        }
        return vers;
    }

    /**
     * возвращает множество версий,
     * которые содержат все атрибуты и поля схемы
     *
     * @param schema проверяемая схема
     * @return множество версий документа
     */
    @MustSync
    protected Set<Integer> getIntersectedVersions(IFtsDocSchema schema) {
        // Called under a lock; the start set is created fresh here, so narrowing it in place
        // touches no shared state.
        Set<Integer> intersection = getAllVersions();
        // сначала аттрибуты
        Enumeration<FtsAttrDef> attrs = schema.getAttrs().values();
        while (attrs.hasMoreElements()) {
            FtsAttrDef attr = attrs.nextElement();

            // Stops at the first empty result, since the intersection can only shrink.
            intersection = intersectVersions(attr, intersection, attrVersions);
            if (intersection.isEmpty()) {
                break; // дальше не имеет смысла искать
            }
        }
        if (intersection.isEmpty()) {
            return intersection;
        }
        Enumeration<FtsFieldDef> fields = schema.getFields().values();
        while (fields.hasMoreElements()) {
            FtsFieldDef field = fields.nextElement();

            intersection = intersectVersions(field, intersection, fieldVersions);
            if (intersection.isEmpty()) {
                break; // дальше не имеет смысла искать
            }
        }
        return  intersection;
    }

    /**
     * Returns an empty set when the object appears in no version, and a copy of the object's
     * versions when the intersection is null; otherwise it narrows the given set in place and
     * returns it.
     */
    protected static <TObj> Set<Integer> intersectVersions(TObj obj, @Nullable Set<Integer> intersection,
            Map<TObj, Set<Integer>> objVersions) {
        Set<Integer> objVers = objVersions.get(obj);

        if (objVers == null) {
            return new HashSet<>();
        }
        if (intersection == null) {
            return new HashSet<>(objVers);
        }
        intersection.retainAll(objVers);
        return intersection;
    }

    /**
     * Does nothing for an in-memory set.
     */
    protected void saveSchema(IFtsDocSchema newSchema) {
        if (schemaStorage != null) {
            schemaStorage.saveSchema(newSchema);
        }
    }

    /**
     * Runs under the write lock or during construction; records the schema's version under each
     * attribute definition and each field definition, creating the set on first use.
     */
    @MustSync
    protected void distributeVersion(IFtsDocSchema schema) {
        final int version = schema.getId().getSchemaVersion();

        schema.getAttrs().forEach((attrId, attrDef) -> {
            attrVersions.compute(attrDef, (key, vers) -> {
                if (vers == null) {
                    vers = new HashSet<>();
                }
                vers.add(version);
                return vers;
            });
        });

        // добавляем версии для полей
        schema.getFields().forEach((k, field) -> {
            fieldVersions.compute(field, (key, vers) -> {
                if (vers == null) {
                    vers = new HashSet<>();
                }
                vers.add(version);
                return vers;
            });
        });
    }

    /**
     * Per attribute id, keeps one entry per type, whose key is the version where that type was
     * first recorded and whose value counts the schemas using it; e.g. two schemas whose attribute
     * "x" has the same type leave the first version as key and 2 as value.
     */
    @MustSync
    protected void addAttrsTypes(IFtsDocSchema schema) {
        final int version = schema.getId().getSchemaVersion();

        schema.getAttrs().forEach((attrId, attrDef) -> {

            // EnumMap keeps types in enum declaration order, which is the order getAttrTypes
            // returns them in.
            Map<FtsType, KeyValue<Integer, Integer>> types = attrTypes.computeIfAbsent(attrId,
                    (s) -> new EnumMap<>(FtsType.class));
            types.compute(attrDef.type, (type, info) -> {
                if (info == null) {
                    info = new KeyValue<>(version, 0);
                }
                info.value++;
                return info;
            });

        });
    }

    @Override
    public boolean contains(IFtsDocSchema schema) {
        readLock.lock();
        try {
            return containsSchemaNoSync(schema);
        } finally {
            readLock.unlock();
        }
    }

    public boolean isEmpty() {
        readLock.lock();
        try {
            return schemas.isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns a fresh array, empty for an unknown attribute id, so callers cannot change the map
     * through it.
     */
    public FtsType[] getAttrTypes(String attrId) {
        readLock.lock();
        try {
            Map<FtsType, KeyValue<Integer, Integer>> types = attrTypes.get(attrId);
            if (types == null) {
                return new FtsType[0];
            }
            Set<FtsType> res = types.keySet();
            FtsType[] copy = new FtsType[res.size()];
            int index = 0;
            for (FtsType t : res) {
                copy[index++] = t;
            }
            return copy;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Identity comparison: true only for the very instance held under the schema's version.
     */
    @MustSync
    protected boolean containsSchemaNoSync(IFtsDocSchema schema) {
        return getSchemaNoSync(schema.getId().getSchemaVersion()) == schema;
    }

    @MustSync
    protected IFtsDocSchema getSchemaNoSync(int version) {
        return schemas.get(version);
    }
}
