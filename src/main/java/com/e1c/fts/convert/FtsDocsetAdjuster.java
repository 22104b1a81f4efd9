/*
 * Adapts incoming docsets to the index schema in two stages. adjust merges the docset schema with
 * the nearest persistent one once, then returns a docset whose documents are wrapped in a
 * DocAdjuster and adapted lazily, one per nextElement. Shared state is the in-memory schema
 * registry, where enriched schemas are registered, and the document cache, which stores each
 * adjusted document's attributes under its unique key so later partial documents can be completed.
 * The protected instance methods delegate to the static Units helpers, which do the actual schema
 * and attribute work.
 */
package com.e1c.fts.convert;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ICanSkip;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.base.collection.IReadMap;
import com.e1c.core.collection.EnumerationProps;
import com.e1c.core.collection.MapCopyOnWrite;
import com.e1c.core.collection.MapSeldomPut;
import com.e1c.core.collection.MapTools;
import com.e1c.core.collection.NullEnumerationProps;
import com.e1c.fts.api.convert.FtsBadDocumentResolver;
import com.e1c.fts.api.convert.FtsDocCacheEntry;
import com.e1c.fts.api.convert.IFtsDocsetAdjuster;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.convert.ITextToFtsAttrConverter;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.exception.FtsAdjustDocumentException;
import com.e1c.fts.api.exception.FtsCanNotMatchTypeWithSchema;
import com.e1c.fts.api.exception.FtsUniqueKeyNotFoundInSchema;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocEnumeration;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.client.model.FtsDocSchema;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.Threadsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Реализует адаптацию документов и схемы значений документов под схему индекса.
 * 
 * Пример адаптации:
 *  1) При появлении новых полей в документе - создается новая версия схемы
 *     и обновляется кеш адаптированных документов.
 *  2) При поступлении частичного документа - если в кеше есть адаптированный документ - дополняем частичный.
 *  3) Типы всех атрибутов адаптируются под схему, если приведение возможно.
 *     Документы, не отвечающие схеме, передаются обработчику плохих документов,
 *     который решает, пропустить документ или прервать обработку.
 * 
 */
@Threadsafe
public class FtsDocsetAdjuster implements IFtsDocsetAdjuster {
		
	protected final ITextToFtsAttrConverter textToAttrConverter;
	protected final IFtsDocumentCache docCache;
	protected final IFtsIndexSchemas persistentSchemas;
	protected final IFtsIndexSchemas inMemorySchemas;
	
	/**
	 * All four collaborators are required, so a null one fails here with NullPointerException
	 * rather than later during enumeration.
	 */
	public FtsDocsetAdjuster(IFtsIndexSchemas persistentSchemas,
							 IFtsIndexSchemas inMemorySchemas
							 , IFtsDocumentCache docCache
				  	 		 , ITextToFtsAttrConverter textToAttrConverter) {
		this.docCache = Objects.requireNonNull(docCache);
		this.persistentSchemas = Objects.requireNonNull(persistentSchemas);
		this.inMemorySchemas = Objects.requireNonNull(inMemorySchemas);
		this.textToAttrConverter = Objects.requireNonNull(textToAttrConverter);
	}
	
	/**
	 * Адаптирует поступивший документ под схему индекса и схему накопленную в кэше схем:
	 *  - при поступлении частичного документа формируется полный
	 *  - схема индекса дополняется до схемы документа
	 *  - типы значений документа приводятся к типам схемы,
	 *    несовпадения и ошибки передаются обработчику плохих документов
	 */
	@Override
	public FtsDocset adjust(FtsDocset docset, FtsBadDocumentResolver solveBadDocument) {
		IFtsDocSchema adjustedSchema;
		try{
			adjustedSchema = adjustSchema(docset.schema);
		} catch(RuntimeException ex){
			// A schema failure is tolerated only for a docset with no documents. Such a docset
			// gets an empty docset under the last known schema, and the error is rethrown only if
			// no schema exists at all.
			if(docset.docs.hasMoreElements()){
				throw ex;
			} else {
				docset = makeEmptyDocset(docset.id);
				if(docset != null){
					return docset;
				}
				throw ex;
			}
		}
		// Documents are not adjusted here: the returned docset wraps them in a DocAdjuster that
		// adapts each one as it is enumerated, starting from the merged schema.
		DocAdjuster docsAdjuster = new DocAdjuster(docset, adjustedSchema, solveBadDocument);
		return new FtsDocset(docset.id, adjustedSchema, docsAdjuster);
	}
	
	protected IFtsDocSchema adjustSchema(IFtsDocSchema schema){
		if(!schema.hasUniqueKey()) {
			throw new FtsUniqueKeyNotFoundInSchema();
		}
		// Unique key attributes are marked stored before merging, so the schema offered for
		// merging has them stored.
		IFtsDocSchema adjustedSchema = Units.makeUniqueKeyStored(schema);
		return mergeNewSchema(adjustedSchema);
	}
	
	@Override
	public IFtsIndexSchemas getInMemorySchemas(){
		return inMemorySchemas;
	}
	
	/**
	 * Resolver used when adjust is given none: an error aborts the stream, while bad attributes
	 * alone let the document through unchanged.
	 */
	protected FtsBadDocumentResolver newDefaultFtsBadDocumentResolver(){
		return doc -> {			
			if(doc.getError() != null){
				throw new FtsAdjustDocumentException(doc, doc.getError());
			}
			return doc;
		};
	}
	
	/**
	 * Only a merge result that is a new instance is registered in memory, so an unchanged
	 * persistent schema is returned as is. With no persistent schema, mergeSchemas returns the new
	 * schema itself, which then gets registered.
	 */
	protected IFtsDocSchema mergeNewSchema(IFtsDocSchema newSchema){
		IFtsDocSchema oldSchema = persistentSchemas.findNearestSchema(newSchema);
		IFtsDocSchema mergedSchema = Units.mergeSchemas(oldSchema, newSchema);
		if(mergedSchema == oldSchema){
			return oldSchema;
		}
		return inMemorySchemas.registerSchema(mergedSchema);
	}
	
	/**
	 * These protected methods wrap the Units helpers, so a subclass can replace single steps of
	 * DocAdjuster.adjust.
	 */
	protected Map<String,Exception> addTypes(IFtsDocSchema schema
			, MapCopyOnWrite<String,FtsAttr> docAttrs){
		return Units.addTypes(schema, docAttrs);
	}
	
	protected void mergePartAttrs(FtsDocument doc, FtsUniqueKey docUniqueKey
			, MapCopyOnWrite<String,FtsAttr> attrs) {
		Units.mergePartAttrs(docCache, doc, docUniqueKey, attrs);
	}
	
	protected void addDefaultValues(MapCopyOnWrite<String,FtsAttr> attrs, IFtsDocSchema schema){
		Units.addDefaultValues(attrs, schema);
	}
	
	protected Map<String, Exception> convertTextToOriginalTypes(MapCopyOnWrite<String,FtsAttr> attrs){
		return Units.convertTextToOriginalTypes(textToAttrConverter, attrs);
	}

	@OnlyUnits
	public static class Units{

		/**
		 * Returns oldSchema itself when the new one adds nothing, and callers test that by
		 * identity to avoid registering a schema.
		 */
		public static IFtsDocSchema mergeSchemas(IFtsDocSchema oldSchema, IFtsDocSchema newSchema){
			if(oldSchema == null) {
				return newSchema;
			}			
			if(newSchema == null				
					|| newSchema == oldSchema){
				return oldSchema;
			}
			
			// сравним размеры только по известным: для этого есть knownSize
			IReadMap<String, FtsAttrDef> oldAttrs = oldSchema.getAttrs();
			IReadMap<String, FtsAttrDef> newAttrs = newSchema.getAttrs();
			IReadMap<String, FtsFieldDef> oldFields = oldSchema.getFields();
			IReadMap<String, FtsFieldDef> newFields = newSchema.getFields();
			
			// The shortcut is taken only when new is larger in both attributes and fields. If both
			// diffs taken in this direction are empty, newSchema is returned unchanged and keeps
			// its own id.
			if(oldAttrs.knownSize() < newAttrs.knownSize()
					&& oldFields.knownSize() < newFields.knownSize()){
				Map<String, FtsAttrDef> diffOldAttrs = MapTools.diffRight(newAttrs, oldAttrs);
				Map<String, FtsFieldDef> diffOldFields = MapTools.diffRight(newFields, oldFields);
				
				if(diffOldAttrs.isEmpty() && diffOldFields.isEmpty()){
					return newSchema;
				}
			}
			
			
			// These diffs are what a copy of old is extended with below, so both being empty means
			// new adds nothing and old is kept. Example: old attributes {id, title} and new
			// attributes {id, body} have equal sizes, so the shortcut is skipped, and the merged
			// schema holds id, title and body.
			Map<String, FtsAttrDef> diffNewAttrs = MapTools.diffRight(oldAttrs, newAttrs);
			Map<String, FtsFieldDef> diffNewFields = MapTools.diffRight(oldFields, newFields);
			
			if(diffNewAttrs.isEmpty() && diffNewFields.isEmpty()){
				return oldSchema;
			}
			
			// The merged id is derived from old's id only; newSchema's id is not used.
			FtsSchemaId newId = FtsSchemaId.nextVersion(oldSchema.getId());
			// создаем новую версию схемы
			Map<String, FtsAttrDef> mAttrs = new HashMap<>(oldAttrs.knownSize());
			Map<String, FtsFieldDef> mFields = new HashMap<>(oldFields.knownSize());
			
			oldAttrs.copyTo(mAttrs);
			mAttrs.putAll(diffNewAttrs);
			
			oldFields.copyTo(mFields);
			mFields.putAll(diffNewFields);
			
			return new FtsDocSchema(newId, mAttrs, mFields);
		}
		
		/**
		 * Adds a non-key definition for every typed document attribute the schema lacks, and skips
		 * untyped attributes. The schema is copied only on the first addition, so with nothing to
		 * add the same instance comes back, which createUpdatedDocument reads as no schema change.
		 */
		public static IFtsDocSchema completeSchema(IFtsDocSchema schema, Map<String,FtsAttr> docAttrs){
			IFtsDocSchema.IBuilder newSchema = null;
			for(FtsAttr docAttr: docAttrs.values()){
				if(docAttr.type == null){
					continue;
				}
				FtsAttrDef schemaAttr = schema.getAttr(docAttr.id);
				if(schemaAttr == null){
					if(newSchema == null){
						newSchema = schema.copy();
					}
					newSchema.putAttr(FtsAttrDef.notKey(docAttr));
				}
			}
			return newSchema != null? newSchema.get() : schema;
		}

		/**
		 * Retypes each attribute whose schema type is known and differs from its own. A mismatch
		 * is reported only when the attribute already had a concrete type, so an Unknown-typed
		 * attribute takes the schema type silently. Example: the schema says type A and the
		 * document says type B, so the attribute becomes A and the returned map holds its id with
		 * FtsCanNotMatchTypeWithSchema.
		 */
		public static Map<String,Exception> addTypes(IFtsDocSchema schema
				, MapCopyOnWrite<String,FtsAttr> docAttrs){
			Map<String,Exception> changedTypes = null;
			List<FtsAttr> changedAttrs = null;
			for(FtsAttr docAttr: docAttrs.result.values()){
				FtsAttrDef schemaAttr = schema.getAttr(docAttr.id);
				if(schemaAttr == null){
					continue;
				}
				FtsType validType = schemaAttr.type;
				if(validType == FtsType.Unknown
						|| docAttr.type == validType){
					continue;
				}
				if(changedAttrs == null){
					changedAttrs = new ArrayList<FtsAttr>();
				}
				changedAttrs.add(docAttr.changeType(validType));
				if(docAttr.type != FtsType.Unknown) {
					FtsCanNotMatchTypeWithSchema mismatch = 
							new FtsCanNotMatchTypeWithSchema(docAttr.type, validType
															 , docAttr.id);
					if(changedTypes == null) changedTypes = new HashMap<String, Exception>();
					changedTypes.put(docAttr.id, mismatch);
				}
			}
			// Writes are made after the loop over docAttrs.result, so that map is not changed
			// while it is iterated.
			if(changedAttrs != null){
				for(FtsAttr newAttr: changedAttrs){
					docAttrs.put(newAttr.id, newAttr);
				}
			} 
			return changedTypes != null ? changedTypes : Collections.emptyMap();
		}
		
		/**
		 * Touching prev.time keeps a reused entry from being evicted as old by FtsDocumentCache,
		 * which judges age by that field.
		 */
		public static void mergePartAttrs(IFtsDocumentCache docCache
				, FtsDocument doc, FtsUniqueKey docUniqueKey, MapCopyOnWrite<String,FtsAttr> attrs){
			FtsDocCacheEntry prev = docCache.get(docUniqueKey);
			if(prev == null){
				return;
			}
			
			// Поля, отсутствующие в адаптированном документе, добавляем из кеша,
			// поля, которые в документе уже есть, оставляем как есть
			prev.time = System.currentTimeMillis();			
			for(Map.Entry<String, FtsAttr> e: prev.attrs.entrySet()){
				attrs.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		
		/**
		 * Returns the same instance when every unique key is already stored; otherwise returns a
		 * copy with those definitions marked stored.
		 */
		public static IFtsDocSchema makeUniqueKeyStored(IFtsDocSchema schema){
			IFtsDocSchema.IBuilder schemaBuilder = null;
			for(Enumeration<FtsAttrDef> attrs = schema.getAttrs().values(); attrs.hasMoreElements();){
				FtsAttrDef attr = attrs.nextElement();
				if(attr.uniqueKey && !attr.stored){
					if(schemaBuilder == null){
						schemaBuilder = schema.copy();
					}
					schemaBuilder.putAttr(attr.copy().setStored(true).get());
				}
			}
			return schemaBuilder != null ? schemaBuilder.get() : schema;
		}
		
		/**
		 * Per-document counterpart: attributes present in the document whose definition is a
		 * unique key or stored are replaced by stored copies with the same value and type. Absent
		 * attributes are not added.
		 */
		public static void makeUniqueKeyStored(MapCopyOnWrite<String,FtsAttr> attrs, IFtsDocSchema schema){
			schema.getAttrs().forEach((attrId, attrDef)->{
				if(attrDef.uniqueKey || attrDef.stored){
					attrs.computeIfPresent(attrId, (id, attr)->{
						return attr.stored ? attr : FtsAttr.stored(id, attr.value, attr.type);						
					});
				}
			});
		}
		
		/**
		 * Fills only attributes the document lacks, using the definition's default value, type and
		 * stored flag; a null default means there is no default. Because this runs after the cache
		 * merge, cached values take precedence over defaults.
		 */
		public static void addDefaultValues(MapCopyOnWrite<String,FtsAttr> attrs, IFtsDocSchema schema){
			schema.getAttrs().forEach((attrId, attrDef)->{
				Object defValue = attrDef.value;
				if(defValue != null){
					attrs.computeIfAbsent(attrDef.id, id->{
						return new FtsAttr(id, defValue, attrDef.type, attrDef.stored);
					});
				}
			});
		}
		
		/**
		 * Runs each attribute listed in attrs.origin through the converter. An attribute whose
		 * conversion throws RuntimeException is collected with its exception under its id, and the
		 * returned map is what DocAdjuster.adjust hands to the resolver.
		 */
		public static Map<String, Exception> convertTextToOriginalTypes(ITextToFtsAttrConverter textToAttrConverter
				, MapCopyOnWrite<String,FtsAttr> attrs){
			MapSeldomPut<String, Exception> badAttrs = new MapSeldomPut<>();
			for(String key: attrs.origin.keySet()){
				attrs.computeIfPresent(key, (id,attr)->{
					try {
						return textToAttrConverter.convertAttrValue(attr);
					} catch(RuntimeException e){
						// атрибут, который не удалось преобразовать, удаляется из документа
						badAttrs.put(attr.id, e);
						return null;
					}
				});
			}
			return badAttrs.getMap();
		}
		
	}
	
	/**
	 * Schema fallback for an empty docset: the last persistent schema, then the last in-memory
	 * one. Returns null when neither exists, which makes adjust rethrow the schema error.
	 */
	protected FtsDocset makeEmptyDocset(String docSetId){
		IFtsDocSchema schema = persistentSchemas.getLastSchema();
		if(schema == null){
			schema = inMemorySchemas.getLastSchema();
		}
		if(schema == null){
			return null;
		}
		return new FtsDocset( docSetId, schema, new ArrayList<FtsDocument>());
	}
	
	/**
	 * Lazy enumeration that adapts each document as it is read. nextElement can yield null when
	 * the resolver drops a document, so consumers must handle null elements. adjustedSchema is
	 * shared across documents and grows as documents bring new attributes.
	 */
	protected class DocAdjuster extends NullEnumerationProps<FtsDocument> implements IFtsDocEnumeration{
		protected final CloseableEnumeration<FtsDocument> en;		
		protected final FtsDocset docset;
		protected final IEnumerationProps<FtsDocument> props;		
		protected final FtsBadDocumentResolver solveBadDocument;
		
		// изначально это та же схема, что и в docSet, но обогащаем ее
		// по мере поступления аттрибутов документа
		protected volatile IFtsDocSchema adjustedSchema;
		
		public DocAdjuster(FtsDocset docset, IFtsDocSchema adjustedSchema){
			this(docset, adjustedSchema, null);
		}
		
		public DocAdjuster(FtsDocset docset, IFtsDocSchema adjustedSchema
							, FtsBadDocumentResolver solveBadDocument){
			this.docset = docset;
			this.en = (CloseableEnumeration<FtsDocument>) Objects.requireNonNull(docset.docs);
			this.adjustedSchema = Objects.requireNonNull(adjustedSchema);
			this.props = EnumerationProps.of(en); // выделяем отдельно, т.к. CloseableEnumeration наследует IEnumerationProps,
												  // но в нем реализация по-умолчанию
			if(solveBadDocument == null){
				solveBadDocument = newDefaultFtsBadDocumentResolver();
			}
			this.solveBadDocument = solveBadDocument;
		}
		
		@Override public boolean hasMoreElements() {
			return en.hasMoreElements();
		}

		@Override
		public FtsDocument nextElement() {
			return adjust(en.nextElement());
		}
		
		/** Страховочный лимит циклов:
		 *  код не должен зациклиться навсегда
		 */
		private static final int attemptsSafetyLimit = 3;
		
		/** Этапы обработки документа:
		 *  1. Вычисляем расширенную схему документа
		 *  2. Приводим типы атрибутов к схеме
		 *  	2.1 Если возникли несовпадения и обработчик вернул другой документ - переходим к п.1.
		 *  3. Добираем недостающие атрибуты из кеша
		 *  4. Назначаем значения по-умолчанию
		 *  5. Преобразуем значения атрибутов из текста
		 *  	5.1 Если возникли ошибки и обработчик вернул другой документ - переходим к п.1.
		 *  
		 *  Число циклов ограничено, чтобы не зациклиться навсегда.
		 */
		
		/** Выполняет обработку сообщения */
		public FtsDocument adjust(FtsDocument doc) {
			// A document that arrives with an error is never adjusted or shown to the resolver.
			if(doc.getError() != null) {
				throw new FtsAdjustDocumentException(doc, doc.getError());
			}
			try {
				// Each pass restarts from the current adjustedSchema and the document's own
				// attributes. If the resolver returns null, the document is dropped; if it returns
				// the same document, processing goes on with the retyped attributes; if it returns
				// another document, the loop restarts with that one, for at most three passes in
				// total.
				for(int attempt = 0; attempt < attemptsSafetyLimit; attempt++){
					// 1. Вычисляем расширенную схему документа
					// изначально это та же схема, что и в docSet, но обогащаем ее
					// по мере поступления аттрибутов документа
					IFtsDocSchema newSchema = adjustedSchema;
					newSchema = Units.completeSchema(newSchema, doc.getAttrs());					
					
					// операции над аттрибутами выполняем на копии
					MapCopyOnWrite<String, FtsAttr> newAttrs = MapCopyOnWrite.of(doc.getAttrs());
					
					// преобразуем типы аттрибутов к известным
					Map<String, Exception> wrongTypes = addTypes(newSchema, newAttrs); 
					
					if(wrongTypes.size() > 0){
						doc.setBadAttrs(wrongTypes);
						FtsDocument resolvedDoc = solveBadDocument.apply(doc);
						if(resolvedDoc == null){
							return null;
						}
						if(resolvedDoc != doc){
							doc = resolvedDoc;
							continue;
						}
					}
					
					// The key is taken after retyping and before the cache merge, so a partial
					// document is matched by its own key values.
					FtsUniqueKey docUniqueKey = FtsUniqueKey.of(newAttrs.result, newSchema.getAttrs());
					// частичные документы дополняем из кеша так же, как и полные
					mergePartAttrs(doc, docUniqueKey, newAttrs);
					
					// сделаем stored атрибуты уникального ключа и атрибуты, stored по схеме
					Units.makeUniqueKeyStored(newAttrs, newSchema);						
					// присвоим значения по-умолчанию, если новых значений нет
					addDefaultValues(newAttrs, newSchema);
					
					// преобразуем значения типов из текста
					Map<String, Exception> badAttrs = convertTextToOriginalTypes(newAttrs);
					// If the resolver returns the same document, attributes removed during
					// conversion stay removed, and the document is built without them.
					if(badAttrs.size() > 0){
						doc.setBadAttrs(badAttrs);
						FtsDocument resolvedDoc = solveBadDocument.apply(doc);
						if(resolvedDoc == null){
							return null;
						}
						if(resolvedDoc != doc){
							doc = resolvedDoc;
							continue;
						}
					}
					
					FtsDocument newDoc = createUpdatedDocument(doc
							, newSchema, newAttrs.result);
					// The fully merged result is cached under the document's key, so later partial
					// documents with the same key can be completed from it.
					putToCache(docUniqueKey, newDoc);
					return newDoc;
				}
			} catch(FtsAdjustDocumentException e){
				// FtsAdjustDocumentException, including the one thrown by the default resolver,
				// passes through unwrapped. Any other exception is stored as the document's error
				// and wrapped.
				throw e;
			} catch(Exception e){
				doc.setError(e);
				throw new FtsAdjustDocumentException(doc, e);
			}
			// Reached only when every pass was restarted by a replacement document: an error on
			// the last one is raised, otherwise the document is dropped.
			if(doc.getError() != null){
				throw new FtsAdjustDocumentException(doc, doc.getError());
			}
			return null;
		}
		
		/**
		 * Evicting first makes computeIfAbsent store the new attributes rather than keep an
		 * earlier entry for the same key.
		 */
		protected void putToCache(FtsUniqueKey docUniqueKey, FtsDocument newDoc){
			docCache.evict(docUniqueKey);
			docCache.computeIfAbsent(docUniqueKey, key->{
				FtsDocCacheEntry entry = new FtsDocCacheEntry();
				entry.attrs = newDoc.getAttrs();
				entry.time = System.currentTimeMillis();
				return entry;
			});
		}
		
		protected FtsDocument createUpdatedDocument(FtsDocument oldDoc
				, IFtsDocSchema newSchema, Map<String,FtsAttr> newAttrs){
			if(newSchema == adjustedSchema
					&& newAttrs == oldDoc.getAttrs()){
				return oldDoc; // случается, если ни одно значение не изменено
			}
			// A schema enriched by this document is registered in memory and published through the
			// volatile adjustedSchema, so later documents start from it.
			if(newSchema != adjustedSchema){
				newSchema = inMemorySchemas.registerSchema(newSchema);
				adjustedSchema = newSchema;
			}
			return new FtsDocument(oldDoc, newSchema, newAttrs);
		}
		
		/**
		 * Size, infinity and skip support come from the wrapped enumeration's properties.
		 */
		@Override
		public IKnownSize asKnownSize() {
			return props.asKnownSize();
		}

		@Override
		public boolean isInfinityItems() {
			return props.isInfinityItems();
		}

		@Override
		public ICanSkip asCanSkip() {
			return props.asCanSkip();
		}

		@Override
		public void close() {
			en.close();
		}
		
	}

}
