/*
 * Shows the RksvTurnovers datamart as selectable, filterable Vaadin tables in an Eclipse e4 part.
 * When the cell set has more than two axes, the tables are nested in tab sheets. createView builds
 * the layout, datamart and filter generator; createComponents then queries the datamart and builds
 * the table tree, with an optional background load of the remaining rows. A row selection is
 * written to the perspective's SelectionStore and sent as SELECT events. Incoming dispatcher
 * events and filter changes trigger an in-place container update or a full re-render, and the
 * stored selection is then re-applied. Column order, widths and collapse states are saved in the
 * user's properties and restored each time a table is filled.
 */
package net.pelnono.pos.rksv.ui.tables;

import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomTable;
import com.vaadin.ui.CustomTable.ColumnCollapseEvent;
import com.vaadin.ui.CustomTable.ColumnCollapseListener;
import com.vaadin.ui.CustomTable.ColumnReorderEvent;
import com.vaadin.ui.CustomTable.ColumnReorderListener;
import com.vaadin.ui.CustomTable.ColumnResizeEvent;
import com.vaadin.ui.CustomTable.ColumnResizeListener;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.SelectedTabChangeEvent;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;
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

import net.pelnono.pos.rksv.ui.datamarts.RksvTurnoversDatamart;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.osbp.osgi.hybrid.api.AbstractHybridVaaclipseView;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent.EventDispatcherCommand;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent.EventDispatcherDataTag;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher.SynchronizingReceiver;
import org.eclipse.osbp.runtime.common.event.SelectionStore;
import org.eclipse.osbp.runtime.common.historized.UUIDHist;
import org.eclipse.osbp.runtime.common.session.ISession;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.ui.api.customfields.IBlobService;
import org.eclipse.osbp.ui.api.datamart.DatamartFilter;
import org.eclipse.osbp.ui.api.datamart.DatamartFilter.FilterType;
import org.eclipse.osbp.ui.api.datamart.DatamartPrimary;
import org.eclipse.osbp.ui.api.datamart.IDatamartFilterGenerator;
import org.eclipse.osbp.ui.api.datamart.IDatamartFilterGenerator.FilterChangeListener;
import org.eclipse.osbp.ui.api.e4.IE4Table;
import org.eclipse.osbp.ui.api.layout.IViewLayoutManager;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.ui.api.user.IUser.UserLocaleListener;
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
 * Registered as locale, event and filter-change listener in activate and removed again in
 * deactivate, so only a live view reacts to these callbacks.
 */
public class RksvTurnoversTable extends AbstractHybridVaaclipseView implements UserLocaleListener, SynchronizingReceiver, IE4Table, FilterChangeListener {

	
	 
	private static Logger log = LoggerFactory.getLogger("tables."+RksvTurnoversTable.class.getName()); 

	/**
	 * Set only at the end of createView; localeChanged does nothing until then, because the
	 * decorator, layout manager and lookup map are still null.
	 */
	private boolean initDone = false;
	/**
	 * Set true when this table publishes a row selection and false when it publishes a deselect
	 * from its value-change listener; dataRefresh reads it to drop refreshes coming from other
	 * perspectives.
	 */
	private boolean isSelected = false;// selection from table (true)  or faceted datamart (false)

	private VerticalLayout parent;
	/**
	 * Captured from the current Vaadin UI each time a table is created; the REFRESH branch of
	 * receiveEvent ignores events handled on a thread whose current UI is a different one.
	 */
	private UI parentUi;
	
	@Inject
	private IEclipseContext eclipseContext;
	@Inject
	private IUser user;	
	@Inject
	private IEventDispatcher eventDispatcher;
	
	/**
	 * Holds one index per cell-set axis and starts as all zeros, e.g. [0, 0, 0] for three axes.
	 * createTabSheet writes the current tab index of each tabbed axis into it, and the tab-change
	 * listener replaces its contents with the coordinates stored for the selected tab. The same
	 * list is handed to every data container.
	 */
	private ArrayList<Integer> coordinateSystem;
	private IViewLayoutManager layoutManager;
	
	@Inject
	private IDSLMetadataService dslMetadataService;

	@Inject
	private IBlobService blobService;
	

	private long lastRefresh = 0;
	private Object lastOwner;
	/**
	 * Lock object for receiveEvent, so events delivered to this instance are handled one at a
	 * time.
	 */
	private Object eventSynchronizer = new Object();

	private RksvTurnoversDatamart datamartInstance;
	private IDatamartFilterGenerator filterGenerator;
	
	/**
	 * Copied from the datamart on every getCellSet call; createComponents reads it to decide on a
	 * background full load and then resets it.
	 */
	private boolean moreToLoad = false;	// Initialize  'more to load' flag to false
	
	/**
	 * Top-level tab sheet or table layout currently in the data area; it is removed before a
	 * replacement is added.
	 */
	private Component dataComponent;
	
	private boolean mustRefresh = false;
	
	// container attributes
	private HashMap<String, PropertyLookup> attributeLookupMap;
	/**
	 * Maps each tab sheet built by createTabSheet to a list indexed by tab position, each entry
	 * being a copy of coordinateSystem taken when that tab was built.
	 */
	private HashMap<Component, ArrayList<ArrayList<Integer>>> tabSheets;
	/**
	 * Replaced on every initTableData call, so it belongs to the last table filled; dataRefresh
	 * tries an in-place update on it before falling back to a full render.
	 */
	private CellSetIndexedContainer dataSourceContainer;
	private OperativeDtoContainer operativeDtoContainer;
	
	/**
	 * Every table built since the last createComponents run; it is cleared there and used for
	 * focus, background loading, locale changes and selection restore.
	 */
	private ArrayList<CellSetFilterTable> tables;

	@Inject
	private IPresentationEngine renderingEngine;

	@Inject
	private IThemeResourceService themeResourceService;
	
	/**
	 * Shared by all tables; it is created with the user's locale and updated in localeChanged.
	 */
	private TableFilterDecorator tableFilterDecorator;

	private ByteArrayInputStream is = null;

	/**
	 * Only forwards to the base view; the field injections are completed after construction,
	 * before activate runs.
	 */
	@Inject
	public RksvTurnoversTable(VerticalLayout parent, IEclipseContext eclipsecontext, MApplication application) {
		super(parent, eclipsecontext, application);
	}
	
	/**
	 * Returns the live list rather than a copy; createComponents and the tab listener clear and
	 * refill it in place.
	 */
	public ArrayList<Integer> getCoordinateSystem(){
		return coordinateSystem;
	}
	
	/**
	 * Clears operativeDtoContainer first, so it is null whenever the datamart returns no cell set.
	 * Callers pass true for the first render and refreshes, and false in the background load that
	 * follows when moreToLoad was reported. A null result is treated by createComponents as
	 * missing permission.
	 */
	public DerivedCellSet getCellSet(boolean limited){
		operativeDtoContainer = null;
		DerivedCellSet cellSet = datamartInstance.getResults(limited, getTaskOperativeDtoClass(), getTaskInitialOperativeDtos());
		moreToLoad = datamartInstance.isMoreToLoad();
		if(cellSet!=null){
			operativeDtoContainer = cellSet.getOperativeDtoContainer();
		}
		return cellSet;		
	}

	/**
	 * Focuses only the first table; it does nothing before createView has run or when no table was
	 * built.
	 */
	@Focus
	public void setFocus() {
		if (tables != null && !tables.isEmpty()) {
			tables.get(0).focus();
		}
	}
	/**
	 * filterGenerator is assigned only in createView, so that must have run by the time the filter
	 * listener is registered here, otherwise a NullPointerException follows.
	 */
	@PostConstruct
	public void activate(){		
		super.initView();
		user.addUserLocaleListener(this);
		eventDispatcher.addEventReceiver(this);
		filterGenerator.addFilterChangeListener(this);		
	}
	
	/**
	 * Removes the three listeners added in activate before the base class tears the view down.
	 */
	@PreDestroy
	public void deactivate(){
		user.removeUserLocaleListener(this);
		eventDispatcher.removeEventReceiver(this);
		filterGenerator.removeFilterChangeListener(this);
		super.destroyView();
	}
	
	
	/**
	 * Registers this view as the context's IE4Table, then builds the filter decorator, layout
	 * manager, datamart and filter UI. It also creates the empty coordinate, lookup and tab-sheet
	 * collections that createComponents fills. initDone is set last, so locale callbacks only run
	 * once all these fields exist.
	 */
	public void createView(VerticalLayout parent) {
		getContext().set(IE4Table.class, this);

		tables = new ArrayList<CellSetFilterTable>();
		tableFilterDecorator = new TableFilterDecorator(dslMetadataService, user.getLocale());
		tableFilterDecorator.setTextChangeTimeout(500); // forward textfilters after ... ms without additional change
		parent.setPrimaryStyleName("osbp");
		parent.setId("parent");
		parent.setSizeFull();
		
		layoutManager = new ViewLayoutManager();
		layoutManager.init(parent);
		this.parent = parent;
		
		// create and initialize datamart instance
		datamartInstance = new RksvTurnoversDatamart();
		datamartInstance.setUser(this.user);

		// Reads the caption flag from the configuration service and falls back to false when the
		// key is not set.
		Boolean showCaption = ConfigurationServiceBinder.getConfigurationBoolean("Userinterface", "Table net.pelnono.pos.rksv.ui.tables.RksvTurnovers showCaption", Boolean.valueOf(false));
		filterGenerator = new DatamartFilterGenerator(datamartInstance, getContext(), showCaption, 10);					
		filterGenerator.createUIFilters(layoutManager);

		coordinateSystem = new ArrayList<Integer>();

		attributeLookupMap = new HashMap<String, PropertyLookup>();
		
		tabSheets = new HashMap<Component, ArrayList<ArrayList<Integer>>>();
		
		initDone = true;
	}

	/**
	 * Runs in two phases. First, each id filter flagged for selection is loaded with the id stored
	 * in the perspective's SelectionStore. Then the cell set is fetched and the data area is
	 * rebuilt as a table or tab-sheet tree. Because getSelectById returns false, only filters
	 * whose own isSelectbyid flag is set take part in the first phase.
	 */
	public void createComponents() {
		boolean render = false ;
		ArrayList<DatamartFilter> filters = datamartInstance.getFilters();
		int lastindex = 	filters.size()-1;
		// check if id filters are set	
		for(DatamartFilter filter: datamartInstance.getFilters()){
			if(filter.isSelectbyid() || (getSelectById() && filters.lastIndexOf(filter) != lastindex ) ) {
				if (filter.getType() == FilterType.BY_ID ||
						filter.getType() == FilterType.BY_HISTUUID) {
					 // check events received
					for(DatamartPrimary primary : datamartInstance.getPrimaryList().values()){
						// Matches on the last segment of the entity name: a primary entity
						// "a.b.RksvTurnovers" matches a filter entity "RksvTurnovers".
						if(primary.getEntityName().endsWith("." + filter.getEntityName())){
							// check if  event received for specific filter and get the selected id
							filter.setSql("");
							String key = primary.getEntityName()+"." +primary.getAttributeName();
							Object idSelectedObj =SelectionStore.getSelectionFromPerspectiveContext(getPart(), key);
							if(idSelectedObj!=null){
								if(idSelectedObj instanceof Integer) {
									filter.setSql(((Integer) idSelectedObj).toString());
								} else
								if(idSelectedObj instanceof String) {
									filter.setSql("\'"+((String) idSelectedObj)+"\'");
								} else 
									if(idSelectedObj instanceof UUIDHist) {
										filter.setSql("\'"+ ((UUIDHist)idSelectedObj).id + "\'");								
									} else filter.setSql("");
								render = true;
							}

						}
					}
				}
			}	
		} 
		
		// renderAllowed returns true while getSelectById is false, so in this class a render
		// always happens here.
		if(render||this.renderAllowed()){
			DerivedCellSet cellSet = getCellSet(true);
			// Shows the translated security message in the data area and returns, leaving the
			// previous content and tables in place.
			if(cellSet == null){
				promptSecurityMessage(dslMetadataService.translate(user.getLocale().toLanguageTag(),"securityMessage"), layoutManager.getDataArea());
				return;
			}
			// The data area, coordinates and table list are reset together, so none of them refers
			// to tables from the previous render.
			layoutManager.getDataArea().removeAllComponents();
			getCoordinateSystem().clear();
			tables.clear();
			if(cellSet!=null){
				// if more data is available, load the rest in the background
				if(moreToLoad==true)
				{
					// The UI is captured here on the request thread, because UI.getCurrent is
					// thread-local and would be null inside the new thread.
					final UI ui = UI.getCurrent();
					Runnable backgroundFetch=new Runnable() {
						public void run() {
							// ui.access runs the full fetch and the table refill under the Vaadin
							// session lock. It covers only the tables built in this render,
							// because the list is read when the task runs. Each table's container
							// is replaced and its stored selection re-applied.
							ui.access(new Runnable(){
								@Override
								public void run()
								{
									DerivedCellSet cellSetAll=getCellSet(false);
									for (final CellSetFilterTable table:tables){
										initTableData(table, cellSetAll);
										manageSelection(table);
										filterGenerator.addFilterChangeListener(RksvTurnoversTable.this);																				
									}
								}
							});
						}									
					};
					new Thread(backgroundFetch).start();	
					// Reset right after the thread is started, so a later render without more data
					// does not start another load.
					moreToLoad=false;
				}
				else
				{
					// Without a background load, the filter listener is registered at once instead
					// of after the full fetch.
					filterGenerator.addFilterChangeListener(RksvTurnoversTable.this);
				}
				
				
				// fill coordinate system
				for(int coord = 0; coord < cellSet.getAxes().size(); coord++){
					getCoordinateSystem().add(0);
				}
				
				if(dataComponent!=null){
					layoutManager.getDataArea().removeComponent(dataComponent);
					dataComponent=null;
				}
				
				// paint the table on the layoutManagers center area
				if(cellSet.getAxes().size() < 2){
					log.error("at least 2 axes from referenced datamart RksvTurnovers are needed to render RksvTurnovers");
					return;
				}	
				dataComponent = createTabSheet(cellSet, cellSet.getAxes().size());
				if(dataComponent!=null){
					dataComponent.setSizeFull();
					dataComponent.setId("dataComponent");

					layoutManager.getDataArea().addComponent(dataComponent);
					layoutManager.getDataArea().setExpandRatio(dataComponent, 1f);
				}
			} else {
				log.error("referenced datamart RksvTurnovers generates no results");
			}

		}

	}
	
	public void setEnableManualInput(boolean manualInput){}

	public void setInput(Object dto){}
	
	private boolean getSelectById() {

		return false;
	}

	public ISession getSession() {
		return eclipseContext.get(ISession.class);
	}

	/**
	 * Recursive: axisNo is the number of axes still to lay out. At two axes it returns a table.
	 * For more, it builds a tab sheet over axis axisNo-1, with one tab per position whose content
	 * is the result for axisNo-1. With four axes, the outer tabs run over axis 3, each tab holds
	 * tabs over axis 2, and each of those holds a table over axes 0 and 1.
	 */
	public Component createTabSheet(final DerivedCellSet cellSet, Integer axisNo){
		Component component = null;
		if(axisNo != 2){
			final Integer axis =  axisNo-1;
			// create a tabsheet and wrap a derivedCellSet to a filterTable
			final TabSheet tabsheet = new TabSheet();

			tabsheet.setSizeFull();
			tabsheet.addSelectedTabChangeListener(new SelectedTabChangeListener() {
				public void selectedTabChange(SelectedTabChangeEvent event) {
					// Only tab sheets built here are registered, so events from other tab sheets
					// leave the coordinates unchanged.
					if(tabSheets.containsKey(event.getTabSheet())){
						getCoordinateSystem().clear();
						getCoordinateSystem().addAll(getCoordinates(event.getTabSheet()));						
					}
				}

				private Collection<? extends Integer> getCoordinates(TabSheet tabsheet) {
					if(tabsheet.getTab(tabsheet.getSelectedTab()) instanceof TabSheet){
						return getCoordinates( (TabSheet) 	tabsheet.getTab(tabsheet.getSelectedTab()));
					}
					// The tab's position indexes the coordinate copies recorded while the tabs
					// were built, so selecting tab 2 restores the coordinates that were current
					// when tab 2 was created.
					int index = tabsheet.getTabPosition(tabsheet.getTab(tabsheet.getSelectedTab()));
					return (tabSheets.get(tabsheet)).get(index);
				}
			});

			tabSheets.put(tabsheet, new ArrayList<ArrayList<Integer>>());
			
			// Wrap a FilterTable to a tabsheet for each axisMember
			DerivedAxis tabAxis = cellSet.getAxes().get(axis);
			int tabNo = 0;
			for(DerivedPosition column : tabAxis.getPositions()){
				String title = null;
				
				// Joins the translated captions of all members of the position with " / ", e.g.
				// members "Cash" and "Net" give "Cash / Net".
				for(DerivedMember member : column.getMembers()){
					if(title == null){
						title = dslMetadataService.translate(user.getLocale().toLanguageTag(),member.getCaption());
					}else{
						title += " / " + dslMetadataService.translate(user.getLocale().toLanguageTag(),member.getCaption());
					}
				}
				// The tab index is written before recursing, so nested tabs and the table built
				// beneath see this tab's coordinate.
				getCoordinateSystem().set(axis, tabNo);

				// Copied into a new list so that later changes to the shared coordinate list do
				// not alter the stored entry for this tab.
				tabSheets.get(tabsheet).add(new ArrayList<Integer>(getCoordinateSystem()));
				component = createTabSheet(cellSet, axis);
				if (component != null) {
					component.setCaption(title);
					tabsheet.addComponent(component);
					if (component instanceof CellSetFilterTable) {
						tabsheet.addComponent((CellSetFilterTable)component);
					}
				}
				tabNo++;
			}
			return tabsheet;
		}
		else{
			return createTable(cellSet);
		}
	}

	/**
	 * Returns the surrounding VerticalLayout, not the table itself. The table is added to tables
	 * before initTableData, so a background load or refresh also reaches it.
	 */
	public Component createTable(final DerivedCellSet cellSet) {
		// create a filterTable and fill a DataSource from the cellSet
		final CellSetFilterTable table = new CellSetFilterTable();
		parentUi = UI.getCurrent(); // VAADIN ThreadLocal
		VerticalLayout tableLayout = new VerticalLayout();
		table.setImmediate(true);
		table.setMultiSelect(false);
		table.setColumnCollapsingAllowed(true);
		table.setColumnReorderingAllowed(true);
		table.setId("table");
		
		table.setRowHeaderMode(CustomTable.RowHeaderMode.HIDDEN);
		table.setFilterDecorator(tableFilterDecorator);
		// The per-column filter row is hidden, so filtering is driven by the datamart filters
		// built in createView.
		table.setFilterBarVisible(false);
		
		table.setSelectable(true);
		table.setSizeFull();
	
		tableLayout.addComponent(table);


		// update DataSource
		tables.add(table);
		initTableData(table, cellSet);

		// add Listeners
		table.addValueChangeListener(new Property.ValueChangeListener() {
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				log.debug("valueChange {}",event);
				// send event to other parts

				Object msg = null;
				Object id = null;
				String target = null;
				Object value = table.getValue();
				int selection = -1;
				// default selection is single select. Extra code in place, for a possible multiselect table in DerivedDatamart.
				if (value instanceof Integer) {
					selection = (int) value;
				}
				else if (value instanceof Collection && ((Collection) value).size() == 1)
				{
					value = ((Collection) value).iterator().next();
					if (value instanceof Integer) {
						selection = (int) value;
					}
				}
				List<Object> primaryListKeys = datamartInstance.getPrimaryListKeys("__RksvTurnovers__ID__");
				if (selection != -1 && !primaryListKeys.isEmpty()) {
					MPart part = getPart();
					Object idObj =primaryListKeys.get(selection);

					// Removed before the put, so the store holds only the newly selected id for
					// this attribute.
					SelectionStore.removeSelectionFromPerspectiveContext(part, 	"net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", null);
					SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", idObj);
					isSelected=true;
					EventDispatcherEvent evnt = new EventDispatcherEvent(
							getContext().get(MPerspective.class),
							EventDispatcherCommand.SELECT,
							"net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
					evnt.addItem(EventDispatcherDataTag.ID, idObj);

					log.debug("sendEvent from Valuechange {}", evnt);
					eventDispatcher.sendEvent(evnt);

					//set all other datamart primaries
					for (String alias:datamartInstance.getPrimaryList().keySet()) {
						if (!"__RksvTurnovers__ID__".equals(alias)) {
							if (!datamartInstance.getPrimaryListKeys(alias).isEmpty()){
								String attribute = datamartInstance.getPrimaryList().get(alias).getEntityName()+"." +datamartInstance.getPrimaryList().get(alias).getAttributeName();
								evnt = new EventDispatcherEvent(
										getContext().get(MPerspective.class),
										EventDispatcherCommand.SELECT,
										attribute, "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
								idObj = datamartInstance.getPrimaryListKeys(alias).get(selection);
								SelectionStore.removeSelectionFromPerspectiveContext(part, 	attribute, null);
								SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
								evnt.addItem(EventDispatcherDataTag.ID, idObj);
								log.debug("sendEvent from Valuechange {}", evnt);
								eventDispatcher.sendEvent(evnt);	
							}
						}
					}
				} else {

					// send a clear all selection	msg
					// has filter been changed by event and received id of last entry ?
					Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(getPart(), "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id");
					// A deselect is sent only when there are no keys or a selection is stored. The
					// value sent is a fixed string for String or UUIDHist ids, -1 for Integer ids,
					// and null for anything else, including no stored id.
					if(primaryListKeys.isEmpty() || ( (idSelectedObj) != null )  ){
						Object idObj1 = (Object)idSelectedObj;
						MPart part = getPart();
						Object idObj=null;
						if(idObj1 instanceof String || idObj1 instanceof UUIDHist){
							
							idObj="xxx";
									
						}
						if(idObj1 instanceof Integer){
							idObj=-1;
								}
						SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", null);
						SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", idObj);
						isSelected=false;
						EventDispatcherEvent evnt = new EventDispatcherEvent(
								getContext().get(MPerspective.class),
								EventDispatcherCommand.SELECT,
								"net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
						evnt.addItem(EventDispatcherDataTag.ID, idObj);

						log.debug("sendDeselectEvent {}", evnt);
						eventDispatcher.sendEvent(evnt);
						for (String alias:datamartInstance.getPrimaryList().keySet()) {
							if (!"__RksvTurnovers__ID__".equals(alias)) {
								if (!datamartInstance.getPrimaryListKeys(alias).isEmpty()){
									String attribute = datamartInstance.getPrimaryList().get(alias).getEntityName()+"." +datamartInstance.getPrimaryList().get(alias).getAttributeName();
									evnt = new EventDispatcherEvent(
											getContext().get(MPerspective.class),
											EventDispatcherCommand.SELECT,
											attribute, "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
									// For the other aliases, the type of the deselect value is
									// taken from their first key; the list was just checked to be
									// non-empty.
									idObj1 = datamartInstance.getPrimaryListKeys(alias).get(0);
									idObj=null;
									if(idObj1 instanceof String || idObj1 instanceof UUIDHist){
										
										idObj="xxx";
												
									}
									if(idObj1 instanceof Integer){
										idObj=-1;
											}
									SelectionStore.removeSelectionFromPerspectiveContext(part, 	attribute, null);
									SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
									evnt.addItem(EventDispatcherDataTag.ID, idObj);
									log.debug("sendDeselectEvent {}", evnt);
									eventDispatcher.sendEvent(evnt);	
								}
							}
						}						

					}
					
				}
				// Runs after both branches, so every value change ends with the store's current
				// state logged.
				SelectionStore.dumpSelectionOfPerspective(getPart());
			}
		});

		// Add a column collapse listener.
		table.addColumnCollapseListener(new ColumnCollapseListener(){

			// The key uses the enclosing class's canonical name, which is the same name
			// tableSettingsByUserProperties reads with, so a collapse survives a refill. Expanding
			// removes the key rather than storing false.
			public void columnCollapseStateChange(ColumnCollapseEvent event) {
				Object columnId = event.getPropertyId();
				Object source = event.getSource();
				String propertyKey = this.getClass().getEnclosingClass().getCanonicalName() + "." + columnId.toString() +".collapsed";
				if(source instanceof CustomTable){
					if(((CustomTable) source).isColumnCollapsed(columnId)){
						user.addToProperties(propertyKey, "true");
					}else{
						user.removeFromProperties(propertyKey);
					}
				}
			}
		});

		// Add a column reorder listener 
		table.addColumnReorderListener(new ColumnReorderListener(){

			// Stores position → column id, e.g. visible columns reordered to [2, 0, 1] are saved
			// as {0:2, 1:0, 2:1}; column ids must be Integers for the cast.
			// tableSettingsByUserProperties later applies the stored values as the new order.
			public void columnReorder(ColumnReorderEvent event) {
				Object source = event.getSource();
				String propertyKey = this.getClass().getEnclosingClass().getCanonicalName() + ".columns" ;

				if(source instanceof CellSetFilterTable){
					Map<Object, Integer> visibleColumnsPositions = new HashMap<Object, Integer>();
					Object[] visibleColumns = ((CellSetFilterTable) source).getVisibleColumns();
					for(int i = 0; i <  visibleColumns.length; i++){
						Object visibleColumnKey = visibleColumns[i];
						visibleColumnsPositions.put(i, (Integer)(visibleColumnKey));
					}

					if(visibleColumns != null){
						log.debug("storePositions for table {}: {}",this.getClass().getCanonicalName(), visibleColumnsPositions);
						user.addToProperties(propertyKey, visibleColumnsPositions);
					}
				}
			}
		});

		// Add a column resize listener
		table.addColumnResizeListener(new ColumnResizeListener(){

			// The width is saved as a string and parsed back with Integer.parseInt when the table
			// is next filled.
			public void columnResize(ColumnResizeEvent event) {
				int width = event.getCurrentWidth();
				Object columnId = event.getPropertyId();
				user.addToProperties(this.getClass().getEnclosingClass().getCanonicalName() + "." + columnId.toString()+ ".width", String.valueOf(width));
				
			}
		});

		table.setImmediate(true);

		return tableLayout;
	}

	/**
	 * Each call creates a new container from the given cell set and the shared coordinate list,
	 * replacing the table's data source. The container must be set before the user settings are
	 * applied, because those read the visible columns and container property ids.
	 */
	public void initTableData(CellSetFilterTable table, DerivedCellSet cellSet){
		attributeLookupMap.put("__RKSVTURNOVERS__ID__", new PropertyLookup(themeResourceService, dslMetadataService, blobService, user.getLocale()).setCollapseColumn(true));
		log.debug("initTableData");
		dataSourceContainer = new CellSetIndexedContainer(eclipseContext, attributeLookupMap, cellSet, coordinateSystem, false);
		table.setContainerDataSource(dataSourceContainer);
		dataSourceContainer.addExtras(table);
		tableSettingsByUserProperties(table);
	}
	
	/**
	 * Re-applies the id stored in SelectionStore to the table after new data arrives. When the id
	 * is not among the current ID keys, or nothing is stored, it publishes the same deselect
	 * events as the value-change listener, but leaves isSelected unchanged.
	 */
	public void manageSelection(CellSetFilterTable table){
		List<Object> primaryListKeys = datamartInstance.getPrimaryListKeys("__RksvTurnovers__ID__");
		MPart part = getPart();
		// has filter been changed by event and received id of last entry ?
		Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id");

		if ( idSelectedObj != null && ( !primaryListKeys.isEmpty())  ) {
			// The id's position in the ID key list is used directly as the item id, matching how
			// the value-change listener turns a row index back into a key.
			int index = primaryListKeys.indexOf(idSelectedObj);
			if (index >=0  && table.getItemIds().size() > 0) {
				if (table.containsId(index) ) {
					table.setValue(index);
					int pl = table.getPageLength();
					// Scrolls so the selected row sits about mid-page: page length 15 and index 40
					// give first row 33. Index 5 gives -2, which is not above zero, so the view is
					// not scrolled.
					int newIndex = index-(pl/2);
					if (newIndex>0) table.setCurrentPageFirstItemIndex(newIndex);
				}
				// Called whenever the stored id was found and the table has rows, even if that
				// index is not an item id of this table.
				table.sanitizeSelection();
			}
		} else {
			// has filter been changed by event and received id of last entry ?
			if(primaryListKeys.isEmpty() || ( (idSelectedObj) != null )  ){
				Object idObj1 = (Object)idSelectedObj;
				Object idObj=null;
				if(idObj1 instanceof String || idObj1 instanceof UUIDHist){
					
					idObj="xxx";
							
				}
				if(idObj1 instanceof Integer){
					idObj=-1;
						}
				SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", null);
				SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", idObj);
				EventDispatcherEvent evnt = new EventDispatcherEvent(
						getContext().get(MPerspective.class),
						EventDispatcherCommand.SELECT,
						"net.pelnono.pos.rksv.model.entities.RksvTurnovers.id", "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
				evnt.addItem(EventDispatcherDataTag.ID, idObj);

				log.debug("sendDeselectEvent {}", evnt);
				eventDispatcher.sendEvent(evnt);
				for (String alias:datamartInstance.getPrimaryList().keySet()) {
					List<Object> pLKs = datamartInstance.getPrimaryListKeys(alias);
					if (!"__RksvTurnovers__ID__".equals(alias)) {
						if (!pLKs.isEmpty()){
							DatamartPrimary pL4alias = datamartInstance.getPrimaryList().get(alias);
							String attribute = pL4alias.getEntityName()+"." +pL4alias.getAttributeName();
							evnt = new EventDispatcherEvent(
									getContext().get(MPerspective.class),
									EventDispatcherCommand.SELECT,
									attribute, "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
							idObj1 = pLKs.get(0);
							idObj=null;
							if(idObj1 instanceof String || idObj1 instanceof UUIDHist){
								
								idObj="xxx";
										
							}
							if(idObj1 instanceof Integer){
								idObj=-1;
									}
							SelectionStore.removeSelectionFromPerspectiveContext(part, 	attribute, null);
							SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
							evnt.addItem(EventDispatcherDataTag.ID, idObj);
							log.debug("sendDeselectEvent {}", evnt);
							eventDispatcher.sendEvent(evnt);	
						}
					}
				}					

			}

		}
	}
	

	/**
	 * Applies saved user settings in three steps: column order, then column widths, then collapsed
	 * columns. Every key is built from this class's canonical name, matching the keys written by
	 * the listeners in createTable.
	 */
	public void tableSettingsByUserProperties(CellSetFilterTable table){
		// check stored column positions ...
		Map<Object, Integer> visibleColumnsMap = user.getColumnUtil().getVisibleColumns(this.getClass().getCanonicalName()+".columns");
		if(visibleColumnsMap != null){
			boolean modifiedVisibleColumns = false;
			boolean resetStoredPositions = true;
			Set<Object> keySet = visibleColumnsMap.keySet();
			// A saved order is applied only when it has as many entries as there are visible
			// columns and differs somewhere from the identity map {0:0, 1:1, ...}. A count
			// mismatch, or setVisibleColumns rejecting the ids, resets the saved order instead.
			if(keySet.size() == table.getVisibleColumns().length){
				resetStoredPositions = false;
				for(Object visibleColumnKey : keySet){
					Integer colHash = visibleColumnsMap.get(visibleColumnKey);
					if(!((Integer)visibleColumnKey).equals(colHash)){
						modifiedVisibleColumns = true;
						break;
					}
				}
				if(modifiedVisibleColumns){
					try{
						// The map's values, in its iteration order, become the new visible column
						// sequence.
						Object[] visibleColumns = (Object[]) visibleColumnsMap.values().toArray();
						table.setVisibleColumns(visibleColumns);
					}catch(IllegalArgumentException e){
						log.error("tableSettingsByUserProperties: exception ignored",e);
						resetStoredPositions = true;
					}
				}
			}
			// Overwrites the saved order with the identity map for the current columns, e.g. {0:0,
			// 1:1, 2:2, 3:3} when a saved three-entry map meets four visible columns. Nothing is
			// written when no order was saved.
			if(resetStoredPositions){
				// in that case: the stored positions are invalid now => so reset the stored positions
				log.debug("resetStoredPositions for table {})",this.getClass().getCanonicalName());
				Map<Object, Integer> visibleColumnsPositions = new HashMap<Object, Integer>();
				Object[] visibleColumns = table.getVisibleColumns();
				for(int i = 0; i <  visibleColumns.length; i++){
					visibleColumnsPositions.put(i, i);
				}
				user.addToProperties(this.getClass().getCanonicalName() + ".columns" , visibleColumnsPositions);
			}
		}

		// apply stored column widths
		for(Object visibleId : table.getVisibleColumns()){
			String widthStr = user.getColumnUtil().getColumnWidth(this.getClass().getCanonicalName() + "." + visibleId.toString() + ".width");
			if(widthStr != null){
				try{
					// A width that is not a number throws NumberFormatException, a subclass of
					// IllegalArgumentException, so it is logged and skipped.
					table.setColumnWidth(visibleId, Integer.parseInt(widthStr));
				}catch(IllegalArgumentException e){
					log.debug("widthStr: {}",widthStr);
					log.error("tableSettingsByUserProperties: exception ignored",e);
				}
			}
		}

		// collapse id columns and columns stored as collapsed
		String[] headers = table.getColumnHeaders();
		// A column is collapsed if any collapsed flag is stored for it, or if its Integer property
		// id indexes a header containing "__ID__". The header test runs only when no flag is
		// stored.
		for(Object propertyId : table.getContainerDataSource().getContainerPropertyIds()){
			String collapsedColumn = user.getColumnUtil().getColumnCollapsed(this.getClass().getCanonicalName() + "." + propertyId + ".collapsed");
			try{
				if(collapsedColumn != null 
						|| ((((Integer) propertyId) >= 0) 
								&& (((Integer) propertyId) < headers.length) 
								&& headers[(Integer) propertyId].contains("__ID__") 
								)){
					table.setColumnCollapsed(propertyId, true);
				}
			}catch(IllegalArgumentException e){
				log.error("tableSettingsByUserProperties: exception ignored for column '{}'",collapsedColumn,e);
			}
		}
	}

	/**
	 * Refreshes in place when possible: the existing container is asked to take a new limited cell
	 * set. If there is no container or it refuses, renderData rebuilds the view. The stored
	 * selection is then re-applied to every table. Any exception is logged with its stack trace
	 * and not rethrown.
	 */
	public void dataRefresh(EventDispatcherEvent event) {
		// a selection made in this table ignores refreshes from other perspectives
		if(isSelected && event!=null &&event.getPerspective()!=null && !event.getPerspective().equals(getPerspective())) {
			log.debug("ignore refresh from different perspective due to selection");
			return;
		}

		try {
			// Events can arrive on threads without a current Vaadin UI; the first table's UI is
			// then set as current before any container or component work.
			if(UI.getCurrent(  )== null){
				// reset vaadin UI ThreadLocal
				for(CellSetFilterTable table : tables){
					UI.setCurrent(table.getUI());
					break;
				}
			}
			
			if( dataSourceContainer!=null && dataSourceContainer.updateContainer(getCellSet(true))) {
				// fine as is
			} else {
				// container could not be updated - full refresh needed
				log.debug("cannot update container - full refresh");
				renderData();
			}
			for (CellSetFilterTable table:tables) {
				manageSelection(table);
			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionDetails = sw.toString();
			log.error("table data refresh:{}",exceptionDetails);
		}

	}
	/**
	 * Returns true at once while getSelectById is false. Otherwise it counts non-id filters and id
	 * filters with SQL. A mandatory, unset non-id filter clears the flag, and an id filter with
	 * SQL sets it again, so the order matters. [mandatory unset, id with SQL] gives true, while
	 * [id with SQL, mandatory unset] gives false.
	 */
	public boolean renderAllowed(){
		if(getSelectById()) {
			boolean allOptionalOrSet = true;
			int cnt = 0;
			for(DatamartFilter filter: datamartInstance.getFilters()){
				if (filter.getType() != FilterType.BY_ID &&
						filter.getType() != FilterType.BY_HISTUUID) {
					cnt += 1;
					if (filter.isOptional() || !filter.getSelectedData().isEmpty()) continue;
					allOptionalOrSet = false;
				}  else 
					if (filter.getType() == FilterType.BY_ID ||
					filter.getType() == FilterType.BY_HISTUUID) {
					if (!filter.getSql().isEmpty()) {
						allOptionalOrSet = true;
						cnt += 1;
					}
					
				} 
			}
			if (allOptionalOrSet && cnt > 0) return true;
			return false;
		}
		return true;
	}

	/**
	 * Pushes the new locale to the decorator, the tables, every property lookup and the container,
	 * then re-translates the view label.
	 */
	public void localeChanged(Locale locale) {
		if(initDone){
		tableFilterDecorator.setLocale(locale);
		for(CellSetFilterTable table : tables){
			table.setLocale(locale);
		}
		for(String key : attributeLookupMap.keySet()){
			(attributeLookupMap.get(key)).setLocale( locale);
		}
		if (dataSourceContainer != null){
			dataSourceContainer.setLocale(locale);				
		}
		layoutManager.setLabelValue(dslMetadataService.translate(locale.toLanguageTag(), "RksvTurnovers"));
		}
	}

	/**
	 * Handles dispatcher events under the instance lock. SELECT re-renders for this entity's id
	 * topic. REFRESH reloads on the matching UI. SAVE and DELETE reload when the datamart contains
	 * the saved or deleted id. FINISHED reloads for the entity's topic. Events sent by this table
	 * are skipped in the first three cases.
	 */
	public void receiveEvent(EventDispatcherEvent event) {
		synchronized (eventSynchronizer) {
			String topic = event.getTopic();
			boolean isTrue = false;
			switch (event.getCommand()) {
				case SELECT:{
					MPerspective perspective = eclipseContext.get(MPerspective.class);
					if(perspective==null) {
						break;
					}
					// Reads the active part's "accepted_senders" list; when it is present, only
					// senders named in it are accepted.
					MPart part = eclipseContext.getActive(MPart.class);
					@SuppressWarnings("unchecked")
					ArrayList<String> allowedSenderParts = (ArrayList<String>) part
							.getTransientData().get("accepted_senders");
	
					// Skips events from another perspective, unaccepted senders and this table's
					// own events. filterGenerator.selectItem is evaluated last, only when all
					// other checks pass, and a false result also skips the event.
					if ((event.getPerspective() != null && (perspective == null || !event.getPerspective().equals(perspective))) ||
							(((allowedSenderParts == null) || !allowedSenderParts.contains(event.getSender())) && allowedSenderParts != null) ||
							event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvTurnovers") ||
							!filterGenerator.selectItem(event, getSelectById())) {
						break;
					}
					isTrue = isTrue || topic.equals("net.pelnono.pos.rksv.model.entities.RksvTurnovers.id");
					if (isTrue) {
						log.debug("case SELECT - sender:{}",event.getSender());
						renderData();
					}
					break;
				}
				case REFRESH:
					if (event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvTurnovers")) {
						break;
					}

					// Refresh work runs only on a thread whose current UI is the one captured when
					// the tables were built.
					if (UI.getCurrent()!=parentUi)
						break;
					isTrue = topic.equals("net.pelnono.pos.rksv.model.entities.RksvTurnovers");
					if (isTrue) {
						// The cache is cleared first, so getCellSet inside dataRefresh queries
						// fresh data.
						datamartInstance.clearCache();					
						dataRefresh(event);
					}
					break;

				case SAVE:
				case DELETE:
					if (event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvTurnovers")) {
						break;
					}
					isTrue = topic.equals("net.pelnono.pos.rksv.model.entities.RksvTurnovers");

					if (isTrue) {
						datamartInstance.clearCache();					
						// After clearing the cache, the view refreshes only when the event's ID is
						// part of the datamart's result.
						if(datamartInstance.contains(event.getData().get(EventDispatcherDataTag.ID)))
							dataRefresh(event);
					}
					break;
				case FINISHED:
					// Matches when the topic is a trailing dot-separated part of the entity name:
					// "RksvTurnovers" and "entities.RksvTurnovers" both match, while "Turnovers"
					// does not.
					isTrue = "net.pelnono.pos.rksv.model.entities.RksvTurnovers#".endsWith("." + topic + "#");
					if (isTrue) {
						dataRefresh(event);
					}
					break;
				default:
					break;
			}
		}

	}

	
	/**
	 * Publishes the filter's selected data as a SELECT event whose topic is the filter name, then
	 * refreshes this table with the same event. A null filter is ignored.
	 */
	public void filterChanged(DatamartFilter changedFilter) {
		if(changedFilter != null){
			MPerspective perspective = eclipseContext.get(MPerspective.class);
			EventDispatcherEvent evnt = new EventDispatcherEvent(
					perspective,
					EventDispatcherCommand.SELECT,
					changedFilter.getName(), "net.pelnono.pos.rksv.ui.tables.RksvTurnovers");
			evnt.addData(changedFilter.getSelectedData());
			log.debug("sendEvent for filterchange {}", evnt);
			eventDispatcher.sendEvent(evnt );
			
			dataRefresh(evnt);
		}
	}

	protected long getLastRefresh() {
		return lastRefresh;
	}

	protected void setLastRefresh(long lastRefresh) {
		this.lastRefresh = lastRefresh;
	}

}
