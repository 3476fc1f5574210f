/*
 * Fetches rows from RksvExportsDatamart as a derived cell set and shows them in an Eclipse e4
 * view, as nested Vaadin tab sheets that end in filterable tables. createView builds the layout,
 * the datamart and the filter generator once. createComponents then copies perspective selections
 * into BY_ID filters, queries the datamart and builds the component tree, starting a background
 * full fetch when more rows remain. Selecting a row stores the ids in the perspective
 * SelectionStore and broadcasts SELECT events, while incoming dispatcher events and filter changes
 * either update the container in place or re-render. coordinateSystem is shared state: tab
 * building and tab switching set it, and it is handed to every CellSetIndexedContainer.
 */
package net.pelnono.pos.rksv.ui.tables;

import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomTable;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import net.pelnono.pos.rksv.ui.datamarts.RksvExportsDatamart;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.osbp.osgi.hybrid.api.AbstractHybridVaaclipseView;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.runtime.common.event.SelectionStore;
import org.eclipse.osbp.runtime.common.historized.UUIDHist;
import org.eclipse.osbp.runtime.common.session.ISession;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.ui.api.customfields.IBlobService;
import org.eclipse.osbp.ui.api.datamart.DatamartFilter;
import org.eclipse.osbp.ui.api.datamart.DatamartPrimary;
import org.eclipse.osbp.ui.api.datamart.IDatamartFilterGenerator;
import org.eclipse.osbp.ui.api.e4.IE4Table;
import org.eclipse.osbp.ui.api.layout.IViewLayoutManager;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.utils.vaadin.ViewLayoutManager;
import org.eclipse.osbp.xtext.datamart.common.DatamartFilterGenerator;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedAxis;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedCellSet;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedMember;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedPosition;
import org.eclipse.osbp.xtext.datamart.common.sql.OperativeDtoContainer;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;
import org.eclipse.osbp.xtext.table.common.CellSetIndexedContainer;
import org.eclipse.osbp.xtext.table.common.PropertyLookup;
import org.eclipse.osbp.xtext.table.common.TableFilterDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own locale listener, event receiver and filter-change listener. activate registers
 * it for all three and deactivate removes it again.
 */
public class RksvExportsTable extends AbstractHybridVaaclipseView implements IUser.UserLocaleListener,
		IEventDispatcher.SynchronizingReceiver, IE4Table, IDatamartFilterGenerator.FilterChangeListener {

	/** The log. */
	private static Logger log = LoggerFactory.getLogger("tables."+RksvExportsTable.class.getName());
	/**
	 * Set as the last step of createView. localeChanged checks it because the decorator, tables,
	 * lookup map and layout manager are still null before then.
	 */
	private boolean initDone = false;

	/**
	 * True after this view broadcast a row selection and false after it broadcast a deselect.
	 * While true, dataRefresh ignores events that name another perspective.
	 */
	private boolean isSelected = false;
	
	/** The parent layout */
	private VerticalLayout parent;
	/**
	 * UI that was current when the last table was built. REFRESH events are handled only when the
	 * current UI is this one.
	 */
	private UI parentUi;

	/** The eclipse context used to instantiate parts. */
	@Inject
	private IEclipseContext eclipseContext;

	/** UserAccessService instance associated with this instance. */
	@Inject
	private IUser user;

	/** Event Dispatcher instance associated with this instance. */
	@Inject
	private IEventDispatcher eventDispatcher;

	/** Coordinate system of current data component. */
	private ArrayList<Integer> coordinateSystem;

	/** Layout Manager for this instance. */
	private IViewLayoutManager layoutManager;

	/** DSL Metadata service instance used to modify and access Metadata. */
	@Inject
	private IDSLMetadataService dslMetadataService;

	/**
	 * Passed to every PropertyLookup, including the one that renders the EXPORTFILE column as a
	 * blob.
	 */
	@Inject
	private IBlobService blobService;

	// time of last refresh
	private long lastRefresh = 0;
	private Object lastOwner;
	/**
	 * Lock object: receiveEvent holds it for the whole dispatch, so events are processed one at a
	 * time.
	 */
	private Object eventSynchronizer = new Object();

	/* the datamart instance */
	private RksvExportsDatamart datamartInstance;
	/* the filter Generator */
	private IDatamartFilterGenerator filterGenerator;
	/* the flag for background fetch all */
	private boolean moreToLoad = false;
	/* the actual data component */
	private Component dataComponent;
	private boolean mustRefresh = false;

	/**
	 * Per-column display settings keyed by column name. The map is filled again on each
	 * initTableData and handed to the new container.
	 */
	private HashMap<String, PropertyLookup> attributeLookupMap;

	/**
	 * Maps each built TabSheet to one coordinate snapshot per tab, in the order the tabs were
	 * added. The tab-change listener copies the selected snapshot back into coordinateSystem.
	 */
	private HashMap<Component, ArrayList<ArrayList<Integer>>> tabSheets;

	/**
	 * Container of the most recently initialised table. dataRefresh tries to update it in place
	 * before falling back to a full render.
	 */
	private CellSetIndexedContainer dataSourceContainer;

	/** store the operativeDTO Container for the actual data component */
	private OperativeDtoContainer operativeDtoContainer;

	/* list of all tables */
	private ArrayList<CellSetFilterTable> tables;

	/** Rendering engine for theming engine */
	@Inject
	private IPresentationEngine renderingEngine;

	/** Theme resource Service fur externalized image lookup */
	@Inject
	private IThemeResourceService themeResourceService;

	/**
	 * One decorator shared by every table. It is created in createView and its locale is switched
	 * in localeChanged.
	 */
	private TableFilterDecorator tableFilterDecorator;

	private ByteArrayInputStream is = null;

	@Inject
	public RksvExportsTable(VerticalLayout parent, IEclipseContext context, MApplication app) {
		super(parent, context, app);
	}

	/**
	 * Returns the live list, not a copy. createComponents, createTabSheet and the tab listener
	 * clear and refill it in place.
	 */
	public ArrayList<Integer> getCoordinateSystem() {
		return coordinateSystem;
	}

	/*
	 * get the next set of results from the datamart
	 */
	public DerivedCellSet getCellSet(boolean limited) {

		// Cleared first, so a null result leaves no container from an earlier query behind.
		operativeDtoContainer = null;
		// The limited flag is passed straight through. isMoreToLoad afterwards tells
		// createComponents whether to start a second fetch with limited set to false.
		final DerivedCellSet cellSet = datamartInstance.getResults(limited, getTaskOperativeDtoClass(),
				getTaskInitialOperativeDtos());
		moreToLoad = datamartInstance.isMoreToLoad();

		if (cellSet != null) {
			operativeDtoContainer = cellSet.getOperativeDtoContainer();

		}
		return cellSet;
	}

	/**
	 * Gives focus to the first table built. Before any table exists, or when none could be built,
	 * it does nothing.
	 */
	@Focus
	public void setFocus() {
		if (tables != null && !tables.isEmpty()) {
			tables.get(0).focus();
		}
	}

	/**
	 * filterGenerator is assigned only in createView, so createView must have run by the time the
	 * listener is added below.
	 */
	@PostConstruct
	public void activate() {
		super.initView();
		user.addUserLocaleListener(this);
		eventDispatcher.addEventReceiver(this);
		filterGenerator.addFilterChangeListener(this);
	}

	/**
	 * Unregisters the same three listeners that activate added, before the superclass tears the
	 * view down.
	 */
	@PreDestroy
	public void deactivate() {
		user.removeUserLocaleListener(this);
		eventDispatcher.removeEventReceiver(this);
		filterGenerator.removeFilterChangeListener(this);
		super.destroyView();
	}

	/**
	 * One-time setup. It creates the decorator, layout, datamart, filter generator and the empty
	 * shared collections, then sets initDone.
	 */
	@Override
	public void createView(VerticalLayout parent) {

		// Publishes this view in its context under IE4Table, so it can be looked up through that
		// key.
		getContext().set(IE4Table.class, this);
		tables = new ArrayList<CellSetFilterTable>();
		tableFilterDecorator = new TableFilterDecorator(dslMetadataService, user.getLocale());
		// Delay of 500 ms before typed filter text is applied.
		tableFilterDecorator.setTextChangeTimeout(500);
		parent.setPrimaryStyleName("osbp");
		parent.setId("parent");
		parent.setSizeFull();
		layoutManager = new ViewLayoutManager();
		layoutManager.init(parent);
		this.parent = parent;
		datamartInstance = new RksvExportsDatamart();
		datamartInstance.setUser(user);

		// Falls back to false when the configuration holds no value for this key.
		Boolean showCaption = ConfigurationServiceBinder.getConfigurationBoolean("Userinterface",
				"Table net.pelnono.pos.rksv.ui.tables.RksvExports showCaption", false);

		// The generator wraps the datamart's filters and builds their input widgets into the
		// layout manager.
		filterGenerator = new DatamartFilterGenerator(datamartInstance, getContext(), showCaption, 10);
		filterGenerator.createUIFilters(layoutManager);

		coordinateSystem = new ArrayList<Integer>();

		attributeLookupMap = new HashMap<String, PropertyLookup>();

		tabSheets = new HashMap<Component, ArrayList<ArrayList<Integer>>>();
		
		initDone = true;
	}

	/**
	 * Turns perspective selections into BY_ID filter SQL, then, if rendering is allowed, runs a
	 * limited query and rebuilds the data area from it.
	 */
	@Override
	public void createComponents() {
		boolean render = false;

		ArrayList<DatamartFilter> filters = datamartInstance.getFilters();
		// Index of the last filter. It only matters when getSelectById is true, where the last
		// filter is left out of the by-id handling.
		int lastindex = filters.size() - 1;
		for (DatamartFilter filter : datamartInstance.getFilters()) {

			// skip filters that are not select-by-id, unless selectById is
			// set and the filter is not the last one in the list
			if (!(filter.isSelectbyid() || (getSelectById() && (filters.lastIndexOf(filter) != lastindex)))) {
				continue;
			}

			// only process BY_ID and BY_HISTUUID
			if (filter.getType() != DatamartFilter.FilterType.BY_ID
					&& filter.getType() != DatamartFilter.FilterType.BY_HISTUUID) {
				continue;
			}

			for (DatamartPrimary p : datamartInstance.getPrimaryList().values()) {
				// Matching is by suffix on a dot boundary. A primary entity "a.b.Foo" matches a
				// filter entity "Foo" but not "oo".
				if (p.getEntityName().endsWith("." + filter.getEntityName())) {

					// Reset first, so a selection from an earlier pass does not survive when the
					// store now holds nothing for this key.
					filter.setSql("");

					// get from selectionstore the selected (primary) key
					final String key = p.getEntityName() + "." + p.getAttributeName();
					// The store key is the primary's entity name, a dot, and its attribute name.
					Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(getPart(), key);

					if (idSelectedObj != null) {

						// Integers go in unquoted and strings or UUIDHist ids go in single-quoted.
						// For example, 42 becomes "42" and abc becomes "'abc'". Any other type
						// leaves empty SQL.
						if (idSelectedObj instanceof Integer) {
							filter.setSql(((Integer) idSelectedObj).toString());
						} else if (idSelectedObj instanceof String) {
							filter.setSql("'" + (String) idSelectedObj + "'");
						} else if (idSelectedObj instanceof UUIDHist) {
							filter.setSql("'" + ((UUIDHist) idSelectedObj).id + "'");
						} else {
							filter.setSql("");
						}

						// Any non-null stored selection enables rendering, even one of an
						// unhandled type that left the SQL empty.
						render = true;
					}

				}
			}
		}

		// if all filters other than selectById are considered optional (or
		// selected already) then we allow a render
		if (render || renderAllowed()) {

			// First pass is a limited query. A null result is treated as denied access, and a
			// security prompt is shown instead.
			final DerivedCellSet cellSet = getCellSet(true);
			if (cellSet == null) {

				promptSecurityMessage(dslMetadataService.translate(user.getLocale().toLanguageTag(), "securityMessage"),
						layoutManager.getDataArea());
				return;
			}

			// Apply layout to component
			layoutManager.getDataArea().removeAllComponents();
			// The coordinates and the table list are rebuilt from scratch below, so entries from
			// the previous render are dropped here.
			getCoordinateSystem().clear();
			tables.clear();

			if (cellSet != null) {
				// background thread fetches the complete result
				if (moreToLoad) {
					// UI.getCurrent is thread-bound and would be null inside the new thread, so
					// the UI is captured here on the calling thread.
					final UI fetchUi = UI.getCurrent();
					Runnable backgroundFetch = new Runnable() {

						public void run() {
							// access runs the task under the session lock. It re-fetches with
							// limited false, then refills every table in the list and restores its
							// selection. The list is read when the task runs, so it includes
							// tables that createTabSheet adds further down.
							fetchUi.access(new Runnable() {

								@Override
								public void run() {
									final DerivedCellSet cellSetAll = getCellSet(false);
									for (final CellSetFilterTable table : tables) {
										initTableData(table, cellSetAll);
										manageSelection(table);
										filterGenerator.addFilterChangeListener(RksvExportsTable.this);
									}
								}

							});
						}

					};
					new Thread(backgroundFetch).start();
					// Cleared here. The background getCellSet(false) sets it again from the
					// datamart.
					moreToLoad = false;

				} else {

					filterGenerator.addFilterChangeListener(RksvExportsTable.this);
				}

				// One zero per axis. A three-axis cell set gives [0, 0, 0], and createTabSheet
				// then overwrites the entries for its tab axes.
				for (int axis = 0; axis < cellSet.getAxes().size(); axis++) {
					getCoordinateSystem().add(0);
				}
				if (dataComponent != null) {
					layoutManager.getDataArea().removeComponent(dataComponent);
					dataComponent = null;
				}
				// tables need at least two axes

				if(cellSet.getAxes().size()<2){
					log.error("at least 2 axes from referenced datamart RksvExports are needed to render RksvExports");
					return;
				}
				
				// The recursion starts from the full axis count and peels off one tab axis per
				// level until two axes are left for the table.
				dataComponent = createTabSheet(cellSet, cellSet.getAxes().size());

				if (dataComponent != null) {
					dataComponent.setSizeFull();
					dataComponent.setId("dataComponent");
					layoutManager.getDataArea().addComponent(dataComponent);
					// Expand ratio 1 lets the data component take all the space the layout has
					// left.
					layoutManager.getDataArea().setExpandRatio(dataComponent, 1);
				}
				
			} else {
				log.error("referenced datamart RksvExports generates no results");
			}
		}
	}

	public void setEnableManualInput(boolean b) {
	}

	public void setInput(Object id) {
	}

	/**
	 * Always false. Because of this, renderAllowed always returns true and createComponents
	 * handles only filters flagged select-by-id.
	 */
	private boolean getSelectById() {

		return false;

	}

	/**
	 * Looked up in the injected context on each call.
	 */
	public ISession getSession() {
		return eclipseContext.get(ISession.class);
	}

	/**
	 * Builds one tab level for axis axisNo-1, with one tab per position, and recurses into each
	 * tab with one axis fewer. At two axes it returns a table. For example, 3 axes give one
	 * TabSheet whose tabs each hold a table, and 4 axes give tab sheets nested two deep.
	 */
	public Component createTabSheet(DerivedCellSet cellSet, Integer axisNo) {
		Component component = null;
		if (axisNo != 2) {

			Integer axis = axisNo - 1;

			TabSheet tabsheet = new TabSheet();
			tabsheet.setSizeFull();
			tabsheet.addSelectedTabChangeListener(
					new com.vaadin.ui.TabSheet.SelectedTabChangeListener() {
						public void selectedTabChange(final TabSheet.SelectedTabChangeEvent event) {
							// Only tab sheets built by this method are registered. For those, the
							// shared coordinates are replaced by the snapshot of the selected tab.
							if (tabSheets.containsKey(event.getTabSheet())) {
								getCoordinateSystem().clear();
								getCoordinateSystem().addAll(getCoordinates(event.getTabSheet()));

							}
						}

						private Collection<? extends Integer> getCoordinates(TabSheet tabsheet) {
							if (!(tabsheet.getTab(tabsheet.getSelectedTab()) instanceof TabSheet)) {
								// The tab's position indexes the snapshot list, which was filled
								// in the same order the tabs were added.
								int index = tabsheet.getTabPosition(tabsheet.getTab(tabsheet.getSelectedTab()));
								return tabSheets.get(tabsheet).get(index);
							}
							return getCoordinates((TabSheet) tabsheet.getTab(tabsheet.getSelectedTab()));
						}
					});

			// Registered before the loop, because each iteration appends the snapshot of its tab.
			tabSheets.put(tabsheet, new ArrayList<ArrayList<Integer>>());
			DerivedAxis tabAxis = cellSet.getAxes().get(axis);
			int tabNo = 0;
			for (DerivedPosition column : tabAxis.getPositions()) {
				// A tab title joins the translated captions of the position's members. Members A
				// and B give "A / B".
				String title = null;
				for (DerivedMember member :
				column.getMembers()) {
					if (title == null) {
						title = dslMetadataService.translate(user.getLocale().toLanguageTag(),
								member.getCaption());
					} else {
						title += " / " + dslMetadataService.translate(user.getLocale().toLanguageTag(),
								member.getCaption());
					}
				}
				// The coordinate for this axis is set before the snapshot and the recursion, so
				// the nested components are built for this tab's position.
				getCoordinateSystem().set(axis, tabNo);
				// Stored as a copy, because coordinateSystem keeps changing while the later tabs
				// are built.
				tabSheets.get(tabsheet).add(new ArrayList<Integer>(getCoordinateSystem()));
				component = createTabSheet(cellSet, axis);
				if (component != null) {
					component.setCaption(title);
					tabsheet.addComponent(component);
					if (component instanceof CellSetFilterTable) {
						tabsheet.addComponent((CellSetFilterTable) component);
					}
				}
				tabNo++;
			}
			return tabsheet;
		} else {
			// Exactly two axes remain at this point, so the bottom of the recursion is a table.
			return createTable(cellSet);
		}
	}

	/**
	 * Builds one single-select table, fills it with data and wires the listeners for selection and
	 * column settings. It returns the wrapping layout, not the table itself.
	 */
	public Component createTable(DerivedCellSet cellSet) {

		final CellSetFilterTable table = new CellSetFilterTable();
		// Remembered for the REFRESH check in receiveEvent. Each table built overwrites it.
		parentUi = UI.getCurrent();

		final VerticalLayout tableLayout = new VerticalLayout();
		table.setImmediate(true);
		table.setMultiSelect(false);
		table.setColumnCollapsingAllowed(true);
		table.setColumnReorderingAllowed(true);		
		table.setId("table");
		table.setRowHeaderMode(CustomTable.RowHeaderMode.HIDDEN);
		table.setFilterDecorator(tableFilterDecorator);
		table.setFilterBarVisible(false);
		table.setSelectable(true);
		table.setSizeFull();
		tableLayout.addComponent(table);
		// Listed so that focus, locale changes, refreshes and the background fetch can reach every
		// table.
		tables.add(table);

				// Data and stored column settings are applied before the listeners are attached.
				initTableData(table, cellSet);

				table.addValueChangeListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(final Property.ValueChangeEvent event) {
					log.debug("valueChange {}", event);
	
					// for success it must send an SELECT event for every primary
					// list

			Object msg = null;
			Object id = null;
			String target = null;

			// Item ids are row indexes. A plain Integer or a one-element collection holding an
			// Integer gives the selected row, and anything else, including no selection, gives -1.
			Object value = table.getValue();
			
			int selection = -1;
			if( value instanceof Integer){
				selection = (int) value;
			} else if (value instanceof Collection && ((Collection<?>) value).size() == 1) {
				value = ((Collection<?>) value).iterator().next();
				if( value instanceof Integer) {
					selection = (int) value;
				}
			}
	
			// Keys of this view's own primary list, positioned like the table rows.
			final List<Object> primaryListKeys = datamartInstance
					.getPrimaryListKeys("__RksvExports__ID__");
			
			 if (selection!= -1 && !primaryListKeys.isEmpty()) {
				 
				// get from primaryList
 				final MPart part = getPart();
				 
				// The row index selects the key at the same position. For example, row 2 takes the
				// third key.
				Object idObj = primaryListKeys.get(selection);
				
				// perspective store!
				SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id", null);
				SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id", idObj);

				isSelected = true;
				// The event carries the id key as its topic and this view's name as sender.
				// receiveEvent uses that sender name to ignore its own events.
				EventDispatcherEvent evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
					EventDispatcherEvent.EventDispatcherCommand.SELECT, "net.pelnono.pos.rksv.model.entities.RksvExports.id", "net.pelnono.pos.rksv.ui.tables.RksvExports");

				evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
				log.debug("sendEvent from Valuechange {}", evnt);
				eventDispatcher.sendEvent(evnt);
				
 			// Every other primary list that has keys gets a SELECT for the same row index, so
 			// dependent views receive the related ids as well.
 			for(String alias: datamartInstance.getPrimaryList().keySet()){
						if( !"__RksvExports__ID__".equals(alias)){
							// check only: not empty means, we reduced the restriction down to one unique selection
							if( datamartInstance.getPrimaryListKeys(alias).isEmpty()){
								continue;
							}
				
							String attribute = datamartInstance.getPrimaryList().get(alias).getEntityName()+"." + datamartInstance.getPrimaryList().get(alias).getAttributeName();  
							evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
									EventDispatcherEvent.EventDispatcherCommand.SELECT, attribute, "net.pelnono.pos.rksv.ui.tables.RksvExports");
							
		 					// Uses the same row position as the own-key lookup above.
		 					idObj = datamartInstance.getPrimaryListKeys(alias).get(selection);
		 					
							SelectionStore.removeSelectionFromPerspectiveContext(part, attribute, null);
							SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
							
		 					evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
							log.debug("sendEvent from Valuechange {}", evnt);
							eventDispatcher.sendEvent(evnt);
						}
					}
				
			 } else {
				
					// Deselect path. It runs when nothing valid is selected and either the key
					// list is empty or a selection is still stored.
					Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(getPart(),
							"net.pelnono.pos.rksv.model.entities.RksvExports.id");

					// for primary == empty, or idSelectedObj not null
					if (primaryListKeys.isEmpty() || (idSelectedObj != null)) {

						// deselect marker: "xxx" for string or historized ids, -1 for integer ids
						final MPart part = getPart();
						// The marker type follows the type of the previously stored id. Any other
						// type, or no stored id, yields null.
						Object idObj1 = idSelectedObj;
						Object idObj = null;
						if( (idObj1 instanceof String) || (idObj1 instanceof UUIDHist)){
							idObj = "xxx";								
						}
						if (idObj1 instanceof Integer){
							idObj = -1;								
						}

						SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id", null);
						SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id", idObj);

						// Cleared so that dataRefresh again accepts events from other
						// perspectives.
						isSelected = false;

						EventDispatcherEvent evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
								EventDispatcherEvent.EventDispatcherCommand.SELECT, "net.pelnono.pos.rksv.model.entities.RksvExports.id", "net.pelnono.pos.rksv.ui.tables.RksvExports");

						evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
						log.debug("sendDeselectEvent {}", evnt);
						eventDispatcher.sendEvent(evnt);

				// also send deselects for all other primary lists
	 			for(String alias: datamartInstance.getPrimaryList().keySet()){
							if( !"__RksvExports__ID__".equals(alias)){
								// check only: not empty means, we reduced the restriction down to one unique selection
								if( datamartInstance.getPrimaryListKeys(alias).isEmpty()){
									continue;
								}
					
								String attribute = datamartInstance.getPrimaryList().get(alias).getEntityName()+"." + datamartInstance.getPrimaryList().get(alias).getAttributeName();

								evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
										EventDispatcherEvent.EventDispatcherCommand.SELECT, attribute, "net.pelnono.pos.rksv.ui.tables.RksvExports");

								// The type of the alias's first key decides which marker is
								// written for that attribute.
								idObj1 = datamartInstance.getPrimaryListKeys(alias).get(0);
								idObj = null;
								if( (idObj1 instanceof String) || (idObj1 instanceof UUIDHist)){
									idObj = "xxx";								
								}
								if (idObj1 instanceof Integer){
									idObj = -1;								
								}

								SelectionStore.removeSelectionFromPerspectiveContext(part, attribute, null);
								SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
								
			 					evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
								log.debug("sendDeselectEvent {}", evnt);
								eventDispatcher.sendEvent(evnt);
							}
						}
					}	
						
			}
				// Logs the perspective's selection store after each value change.
				SelectionStore.dumpSelectionOfPerspective(getPart());
				}
			});

			// The anonymous class's enclosing class is RksvExportsTable, so the key matches the
			// one tableSettingsByUserProperties reads, for example
			// "...RksvExportsTable.3.collapsed".
			table.addColumnCollapseListener(new CustomTable.ColumnCollapseListener() {

				public void columnCollapseStateChange(CustomTable.ColumnCollapseEvent event) {
					final Object columnId = event.getPropertyId();
					final Object source = event.getSource();
					String propertyKey = this.getClass().getEnclosingClass().getCanonicalName() + "." + columnId.toString() + ".collapsed";
					if (source instanceof CustomTable) {
						if (((CustomTable) source).isColumnCollapsed(columnId)) {
							// Only collapsed columns are stored. Expanding a column removes its
							// entry instead of storing false.
							user.addToProperties(propertyKey, "true");
						} else {
							user.removeFromProperties(propertyKey);
						}
					}
				}
			});

			// After a reorder, it stores a map from display position to column id under
			// "<class>.columns".
			table.addColumnReorderListener(new CustomTable.ColumnReorderListener() {

				public void columnReorder(final CustomTable.ColumnReorderEvent event) {
					final Object source = event.getSource();
					// store property
					String propertyKey = this.getClass().getEnclosingClass().getCanonicalName() + ".columns";
					if (source instanceof CellSetFilterTable) {
						Map<Object,Integer> visibleColumnsPositions = new HashMap<>();
						Object[] visibleColumns = ((CellSetFilterTable)source).getVisibleColumns();
						for(int i=0; i< visibleColumns.length; i++){
							Object visibleColumnKey = visibleColumns[i];
							// Column ids are cast to Integer, since they are index-based property
							// ids.
							visibleColumnsPositions.put(i, (Integer)visibleColumnKey);
						}
						if(visibleColumns != null){
							log.debug("storePositions for table {}: {}", this.getClass().getCanonicalName(), visibleColumnsPositions);
							user.addToProperties(propertyKey, visibleColumnsPositions);
						}
						
					}
				}
			});

			// Each resize stores the new pixel width as a string under "<class>.<columnId>.width".
			table.addColumnResizeListener(new CustomTable.ColumnResizeListener() {

				public void columnResize(final CustomTable.ColumnResizeEvent event) {
					final int width = event.getCurrentWidth();
					final Object columnId = event.getPropertyId();
					user.addToProperties(
							this.getClass().getEnclosingClass().getCanonicalName() + "." + columnId.toString() + ".width",
							String.valueOf(width));
				}
			});
			table.setImmediate(true);

			// The caller receives the wrapping layout. That is why createTabSheet's
			// CellSetFilterTable check does not match this component.
			return tableLayout;
		}

		/**
		 * Builds a fresh container from the cell set and the shared coordinates, and makes it the
		 * current dataSourceContainer. A later table or the background fetch replaces it.
		 */
		public void initTableData(CellSetFilterTable table, final DerivedCellSet cellSet) {

			// Rendered as a blob.
			attributeLookupMap.put("EXPORTFILE",
					new PropertyLookup(themeResourceService, dslMetadataService, blobService, user.getLocale())
							.setBlob(true, 0));
			// Hidden by default through column collapsing.
			attributeLookupMap.put("__RKSVEXPORTS__ID__",
					new PropertyLookup(themeResourceService, dslMetadataService, blobService, user.getLocale())
							.setCollapseColumn(true));
			log.debug("initTableData");
			dataSourceContainer = new CellSetIndexedContainer(eclipseContext, attributeLookupMap, cellSet,
					coordinateSystem, false);

			table.setContainerDataSource(dataSourceContainer);

			// Extras are added only after the container is attached to the table.
			dataSourceContainer.addExtras(table);
			// Stored settings need the container's columns, so they are applied last.
			tableSettingsByUserProperties(table);

		}

		/**
		 * Reapplies the stored selection to a table after its data changed, or broadcasts
		 * deselects when no selectable keys remain.
		 */
		public void manageSelection(CellSetFilterTable table) {

			// check, if we got new dataset, check for validity of the
			// actual selection
			final List<Object> primaryListKeys = datamartInstance
					.getPrimaryListKeys("__RksvExports__ID__");

			final MPart part = getPart();
			Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id");

			// for primary == empty, or idSelectedObj not null
			if (idSelectedObj != null && !primaryListKeys.isEmpty()) {

				// if the actual idSelectedObjject still within datamart
				// results
				int index = primaryListKeys.indexOf(idSelectedObj);
				// The stored id must still be in the results, and the table must have rows.
				if (index >= 0 && table.getItemIds().size() > 0) {
					if (table.containsId(index)) {

						// The row index equals the key's position in the primary list.
						table.setValue(index);

						// fix page index
						int pl = table.getPageLength();
						// Scrolls so the row sits mid-page. Index 30 with page length 10 starts
						// the page at 25, while index 3 gives -2 and leaves the scroll unchanged.
						int newIndex = index - (pl / 2);
						if (newIndex > 0) {
							table.setCurrentPageFirstItemIndex(newIndex);

						}
					}
					// sanitizeSelection is called whenever the stored id is found among the keys
					// and the table has rows, whether or not the row id was present.
					table.sanitizeSelection();
				}
			} else if (primaryListKeys.isEmpty() || (idSelectedObj != null)) {

				// deselect marker: "xxx" for string or historized ids, -1 for integer ids
				Object idObj1 = idSelectedObj;
				// This branch runs exactly when the key list is empty: a non-empty list with a
				// stored id takes the first branch, and one without fails both tests.
				Object idObj = null;
				if( (idObj1 instanceof String) || (idObj1 instanceof UUIDHist)){
					idObj = "xxx";								
				}
				if (idObj1 instanceof Integer){
					idObj = -1;								
				}

				SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id", null);
				SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvExports.id", idObj);

				EventDispatcherEvent evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
						EventDispatcherEvent.EventDispatcherCommand.SELECT, "net.pelnono.pos.rksv.model.entities.RksvExports.id", "net.pelnono.pos.rksv.ui.tables.RksvExports");

				evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
				log.debug("sendDeselectEvent {}", evnt);
				eventDispatcher.sendEvent(evnt);

				// also send deselects for all other primary lists
			for(String alias: datamartInstance.getPrimaryList().keySet()){
					// Fetched before the alias test and used for both the emptiness check and the
					// marker type.
					List<Object> pLKs = datamartInstance.getPrimaryListKeys(alias);
					if( !"__RksvExports__ID__".equals(alias)){
							// check only: not empty means, we reduced the restriction down to one unique selection
							if( pLKs.isEmpty()){
								continue;
							}

							DatamartPrimary pL4alias = datamartInstance.getPrimaryList().get(alias);
							String attribute = pL4alias.getEntityName()+"." + pL4alias.getAttributeName();
							
							evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
									EventDispatcherEvent.EventDispatcherCommand.SELECT, attribute, "net.pelnono.pos.rksv.ui.tables.RksvExports");
							
							idObj1 = pLKs.get(0);
							idObj = null;
							if( (idObj1 instanceof String) || (idObj1 instanceof UUIDHist)){
								idObj = "xxx";								
							}
							if (idObj1 instanceof Integer){
								idObj = -1;								
							}

							SelectionStore.removeSelectionFromPerspectiveContext(part, attribute, null);
							SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
						
	 					evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
							log.debug("sendDeselectEvent {}", evnt);
							eventDispatcher.sendEvent(evnt);
						}
					}				
			}

		}

		/**
		 * Restores column order, width and collapse state from user properties, using keys built
		 * from this class's canonical name.
		 */
		public void tableSettingsByUserProperties(CellSetFilterTable table) {

			Map<Object,Integer> visibleColumnsMap = user.getColumnUtil().getVisibleColumns(this.getClass().getCanonicalName() + ".columns");
			if(visibleColumnsMap != null){
				boolean modifiedVisibleColumns = false;
				boolean resetStoredPositions = true;
				Set<Object> keySet = visibleColumnsMap.keySet();
				// The stored order is used only if it has as many entries as the table has visible
				// columns. Otherwise the stored positions are reset below.
				if( keySet.size() == table.getVisibleColumns().length){
					resetStoredPositions = false;
					for(Object visibleColumnKey : keySet){
						Integer colHash = visibleColumnsMap.get(visibleColumnKey);
						// Stored entries map position to column id. {0:0, 1:1, 2:2} is the default
						// order, while {0:1, 1:0, 2:2} counts as reordered.
						if(!((Integer)visibleColumnKey).equals(colHash)){
							modifiedVisibleColumns=true;
							break;
						}
					}
					if(modifiedVisibleColumns){
						try{
							Object[] visibleColumns = visibleColumnsMap.values().toArray();
							table.setVisibleColumns(visibleColumns);
						}catch(IllegalArgumentException e){ // provided collection does not contain certain elements of already set visible columns
							log.error("tableSettingsByUserProperties: exception ignored", e);
							resetStoredPositions = true;
						}
					} 
				}
				// Rewrites the identity order. Three visible columns give {0:0, 1:1, 2:2}.
				if(resetStoredPositions){ // e.g. if the number of visible columns is inconsistent
					log.debug("resetStoredPositions for table {})", this.getClass().getCanonicalName());
					Map<Object,Integer> visibleColumnsPositions = new HashMap<>();
					Object[] visibleColumns = table.getVisibleColumns();
					for(int i=0; i< visibleColumns.length; i++){
						visibleColumnsPositions.put(i, i);
					}
					user.addToProperties(this.getClass().getCanonicalName() + ".columns", visibleColumnsPositions);
				}
			}
			
			// A width that does not parse throws NumberFormatException, which is a subclass of
			// IllegalArgumentException, so it is logged and skipped.
			for (Object visibleId : table.getVisibleColumns()) {
				String widthStr = user.getColumnUtil()
						.getColumnWidth(this.getClass().getCanonicalName() + "." + visibleId.toString() + ".width");

				if (widthStr != null) {
					try {
						table.setColumnWidth(visibleId, Integer.parseInt(widthStr));
					} catch (IllegalArgumentException e) {
						log.debug("widthStr: {}", widthStr);
						log.error("tableSettingsByUserProperties: exception ignored", e);
					}
				}
			}
			String[] headers = table.getColumnHeaders();
			for (Object propertyId : table.getContainerDataSource().getContainerPropertyIds()) {
				String collapsedColumn = user.getColumnUtil()
						.getColumnCollapsed(this.getClass().getCanonicalName() + "." + propertyId + ".collapsed");
				try{
					// A column is collapsed when the user stored it as collapsed, or when its
					// header text contains "__ID__".
					if (collapsedColumn != null || (((Integer) propertyId) >= 0 && ((Integer) propertyId) < headers.length && headers[(Integer) propertyId].contains("__ID__"))) {
						table.setColumnCollapsed(propertyId, true);
					}
				}catch (IllegalArgumentException e) {
					log.error("tableSettingsByUserProperties: exception ignored for column '{}'", collapsedColumn, e);
				}
			}
		}

		/**
		 * Reloads data for an event. It tries an in-place update of the current container, falls
		 * back to renderData, and then re-checks the selection of every table.
		 */
		public void dataRefresh(EventDispatcherEvent event) {
			
			// if last select was done on this perspective - only refresh on this one
			if (event != null) {
				// While this view owns the active selection, events tagged with a different
				// perspective are ignored. Events without a perspective still refresh.
				if (isSelected) {
					if(event.getPerspective() != null){
						if(!event.getPerspective().equals(this.getPerspective())){
							log.debug("ignore refresh from different perspective due to selection");
							return;
						}
					}
				}
			}
			try {
				// Events may arrive without a current UI. The first table's UI is then set as
				// current before any component is touched.
				if (UI.getCurrent() == null) {
					for (CellSetFilterTable table : tables) {
						UI.setCurrent(table.getUI());
						break;
					}
				}
				// A missing container, or one that cannot absorb the new limited result, leads to
				// a full re-render.
				if (dataSourceContainer == null || !dataSourceContainer.updateContainer(getCellSet(true))) {
					log.debug("cannot update container - full refresh");
					renderData();
				}
				for (CellSetFilterTable table : tables) {
					manageSelection(table);
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionDetails = sw.toString();
				log.error("table data refresh:{}", exceptionDetails);
			}
		}

		/**
		 * in case of selectById = true - that no valid value is selected, we do not allow rendering
		 * @return
		 */
		public boolean renderAllowed() {
			// With select-by-id, rendering needs at least one counted filter and every required
			// filter to be filled. BY_ID and BY_HISTUUID filters count only when their SQL is set.
			// Non-id filters always count, and a required one with no selection blocks.
			if (getSelectById()) {
				boolean allOptionalOrSet = true;
				int cnt = 0;
				for (DatamartFilter filter : datamartInstance.getFilters()) {

					// only process filters other than BY_ID and BY_HISTUUID
					if (filter.getType() == DatamartFilter.FilterType.BY_ID
							|| filter.getType() == DatamartFilter.FilterType.BY_HISTUUID) {
						if (filter.getType() == DatamartFilter.FilterType.BY_ID
								|| filter.getType() == DatamartFilter.FilterType.BY_HISTUUID) {
							if (!filter.getSql().isEmpty()) {
								cnt++;
								allOptionalOrSet = true;
							}
							continue;
						}
					}

					cnt++;
					if (!filter.isOptional()) {
						if (filter.getSelectedData().isEmpty()) {
							allOptionalOrSet = false;
						}
					}
				}
				// For example, one empty BY_ID filter and no other filters give cnt 0, so
				// rendering is refused.
				if (allOptionalOrSet && cnt > 0)
					return true;
				else
					return false;
			} else {
				return true;
			}
		}

		@Override
		public void localeChanged(Locale locale) {
				if(initDone){
			tableFilterDecorator.setLocale(locale);
			for (CellSetFilterTable table : tables) {
				table.setLocale(locale);
			}

			for (String key : attributeLookupMap.keySet()) {
				attributeLookupMap.get(key).setLocale(locale);
			}

			if (dataSourceContainer != null) {
				dataSourceContainer.setLocale(locale);
			}

			// The label shows the translation of "RksvExports" in the new locale.
			layoutManager.setLabelValue(dslMetadataService.translate(locale.toLanguageTag(), "RksvExports"));
				}

		}

		/**
		 * Dispatches incoming events by command while holding eventSynchronizer.
		 */
		public void receiveEvent(EventDispatcherEvent event) {
			// the meat of all events come here
			synchronized (eventSynchronizer) {
				String topic = event.getTopic();

				switch (event.getCommand()) {
				case SELECT:
					// event filtering - only if have perspective, only if event
					// perspective not already sent by this perspective is the
					// same as our perspective
					MPerspective perspective = eclipseContext.get(MPerspective.class);
					if (perspective != null) {
						// The active part can limit which senders it accepts through its
						// "accepted_senders" transient data. A null list accepts all senders.
						ArrayList<String> allowedSenderParts = (ArrayList<String>) eclipseContext
								.getActive(MPart.class).getTransientData().get("accepted_senders");

						// The event must carry no perspective or this one, come from an accepted
						// sender, and not be sent by this view itself.
						if ((event.getPerspective() == null || event.getPerspective().equals(perspective))
								&& (allowedSenderParts == null || allowedSenderParts.contains(event.getSender()))
								&& !event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvExports")) {

							// check, if we need to do the filter stuff
							Boolean isTrue = false;

							// Re-rendering happens only when the filter generator accepts the
							// event and the topic is this view's own id key. isTrue starts false,
							// so only the topic test decides.
							if (filterGenerator.selectItem(event, getSelectById())) {
								isTrue = isTrue
										|| topic.equals("net.pelnono.pos.rksv.model.entities.RksvExports.id");
								if (isTrue) {
									log.debug("case SELECT - sender:{}", event.getSender());

									renderData();
								}
							}

						}
					}
					break;
				case REFRESH:
					// refresh when another sender refreshes our entity on this UI
					if (!event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvExports")) {
						// A REFRESH is handled only on the UI this view's tables were built in.
						if (UI.getCurrent() == parentUi) {
							if (topic.equals("net.pelnono.pos.rksv.model.entities.RksvExports")) {
								// The cache is cleared before refreshing, so the query does not
								// return cached rows.
								datamartInstance.clearCache();
								dataRefresh(event);
							}
						}
					}
					break;
				case SAVE:
				case DELETE:
					if (!event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvExports")) {
						if (topic.equals("net.pelnono.pos.rksv.model.entities.RksvExports")) {
							datamartInstance.clearCache();
							// refresh, if this oid is part of our datamart
							if (datamartInstance.contains(
									event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.ID))) {
								// After SAVE or DELETE, refreshes only when the affected id is
								// among the datamart's results.
								dataRefresh(event);
							}
						}
					}
					break;
				case FINISHED:
					// The trailing "#" anchors the match at the end and the "." anchors it at a
					// name boundary. A topic of "RksvExports" or "entities.RksvExports" matches,
					// but "Exports" does not.
					if (("net.pelnono.pos.rksv.model.entities.RksvExports" + "#").endsWith("." + topic + "#")) {
						dataRefresh(event);
					}
					break;
				default:
					break;
				}
			}
		}

		/*--
		 * On Filter change we do 1 to 1 send an SELECT event
		 * */
		public void filterChanged(DatamartFilter filter) {
			// Re-broadcasts the filter's selection as a SELECT named after the filter, then
			// refreshes this view. A null filter does nothing.
			if (filter != null) {
				MPerspective perspective = eclipseContext.get(MPerspective.class);
				EventDispatcherEvent evnt = new EventDispatcherEvent(perspective,
						EventDispatcherEvent.EventDispatcherCommand.SELECT, filter.getName(), "net.pelnono.pos.rksv.ui.tables.RksvExports");
				evnt.addData(filter.getSelectedData());
				log.debug("sendEvent for filterchange {}", evnt);
				eventDispatcher.sendEvent(evnt);

				dataRefresh(evnt);
			}
		}

		/**
		 * Within this class, only these two accessors read or write lastRefresh.
		 */
		protected long getLastRefresh() {
			return lastRefresh;
		}

		protected void setLastRefresh(long lastRefresh) {
			this.lastRefresh = lastRefresh;
		}

	}
