/*
 * Shows the results of a datamart as a filterable Vaadin table inside an Eclipse e4 view, and
 * keeps it in step with selections, refreshes and toolbar actions. createView builds the layout,
 * the datamart, the filter UI and the toolbar. createComponents fetches a limited cell set and
 * builds one tab sheet per axis beyond the second, ending in tables, and may start a background
 * full fetch. Row selections are written to the perspective's SelectionStore and sent through the
 * event dispatcher. Incoming events re-render, refresh, export or start a report download.
 * activate registers filterGenerator as a listener, so createView must have created it by then.
 */
package net.pelnono.pos.rksv.ui.tables;

import com.vaadin.data.Property;
import com.vaadin.server.DownloadStream;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomTable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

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
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import net.pelnono.pos.rksv.ui.actions.RksvProtocolsToolbar;
import net.pelnono.pos.rksv.ui.datamarts.RksvProtocolsDatamart;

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
import org.eclipse.osbp.utils.vaadin.OurNotification;
import org.eclipse.osbp.utils.vaadin.ViewLayoutManager;
import org.eclipse.osbp.xtext.action.TableActionEnum;
import org.eclipse.osbp.xtext.datamart.common.DatamartFilterGenerator;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedAxis;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedCellSet;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedMember;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedPosition;
import org.eclipse.osbp.xtext.datamart.common.sql.OperativeDtoContainer;
import org.eclipse.osbp.xtext.report.runtime.IReportRegistration;
import org.eclipse.osbp.xtext.report.runtime.ReportRegistrationServiceBinder;
import org.eclipse.osbp.xtext.report.runtime.RuntimeBaseReport;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;
import org.eclipse.osbp.xtext.table.common.CellSetIndexedContainer;
import org.eclipse.osbp.xtext.table.common.PropertyLookup;
import org.eclipse.osbp.xtext.table.common.TableFilterDecorator;
import org.eclipse.osbp.xtext.table.common.export.CsvExport;
import org.eclipse.osbp.xtext.table.common.export.ExcelExport;
import org.eclipse.osbp.xtext.table.common.export.PdfExport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the table 
 */
@SuppressWarnings("all")
public class RksvProtocolsTable extends AbstractHybridVaaclipseView implements IUser.UserLocaleListener, IEventDispatcher.SynchronizingReceiver, IE4Table, IDatamartFilterGenerator.FilterChangeListener {

	/**
	 * The logger name is the class name prefixed with "tables.", so logging can be set for all
	 * tables under one category.
	 */
	private static Logger log = LoggerFactory.getLogger("tables."
			+ RksvProtocolsTable.class.getName());

	
	/**
	 * Set only at the end of createView; localeChanged does nothing until then because the
	 * decorator, lookup map and layout manager it touches are created there.
	 */
	private boolean initDone = false;
	/**
	 * True after this table sent a row selection and false after it sent a deselection;
	 * dataRefresh uses it to ignore refreshes from other perspectives while a row is selected
	 * here.
	 */
	private boolean isSelected = false;

	/** Datas for viewmodel */
	private VerticalLayout parent;
	/**
	 * The UI that was current when the last table was created; REFRESH events are handled only
	 * when the current UI is this one.
	 */
	private UI parentUi;

	@Inject
	private IEclipseContext eclipseContext;

	@Inject
	private IUser user;
	
	@Inject
	private IEventDispatcher eventDispatcher;

	/**
	 * Holds one index per cell-set axis. createComponents fills it with zeros, createTabSheet sets
	 * entries while it recurses, and a tab change replaces it with the stored coordinates of the
	 * chosen tab. The same list is handed to each CellSetIndexedContainer.
	 */
	private ArrayList<Integer> coordinateSystem;

	/** View */
	private IViewLayoutManager layoutManager;

	@Inject
	private IDSLMetadataService dslMetadataService;
	
	@Inject
	private IBlobService blobService;

	/**
	 * Read and written only through getLastRefresh and setLastRefresh.
	 */
	private long lastRefresh = 0l;
	private Object lastOwner;

	/**
	 * Lock for receiveEvent, so events from the dispatcher are handled one at a time.
	 */
	private Object eventSynchronizer = new Object();

	private RksvProtocolsDatamart datamartInstance;

	private IDatamartFilterGenerator filterGenerator;

	/**
	 * Copied from the datamart by getCellSet; createComponents reads it to decide whether a
	 * background full fetch is needed.
	 */
	private boolean moreToLoad;

	/** View model components */
	private Component dataComponent;
	private boolean mustRefresh = false;
	/**
	 * Lookups for captions and formats, keyed by upper-case column name; filled in initTableData
	 * and updated on locale change.
	 */
	private HashMap<String, PropertyLookup> attributeLookupMap;
	/**
	 * Maps each generated TabSheet to copies of the coordinate list, one per tab, in tab order, so
	 * a tab's position gives its coordinates.
	 */
	private HashMap<Component, ArrayList<ArrayList<Integer>>> tabSheets;
	/**
	 * The container from the most recent initTableData; dataRefresh first tries to update it in
	 * place before rebuilding.
	 */
	private CellSetIndexedContainer dataSourceContainer;
	private OperativeDtoContainer operativeDtoContainer;
	/**
	 * Every table built since the last rebuild in createComponents; focus, refresh, selection
	 * handling and exports loop over it.
	 */
	private ArrayList<CellSetFilterTable> tables; 
	@Inject
	private IPresentationEngine renderingEngine;
	@Inject
	private IThemeResourceService themeResourceService;
	private TableFilterDecorator tableFilterDecorator;
	/**
	 * PDF of the most recent report download, read by the download resource when the user clicks
	 * the button.
	 */
	private ByteArrayInputStream is = null;
	/**
	 * Random id given to the toolbar; ACTION events are handled only when their topic equals it.
	 */
	private String toolbarUUID;
	private RksvProtocolsToolbar toolbarClass;
	/**
	 * Non-null while a report is rendering or its dialog is open; the close button stops and
	 * clears it.
	 */
	private Thread reportPDFRendererThread;
	/**
	 * Non-null while the download dialog is open, which makes a second DOWNLOAD_REPORT action
	 * return at once.
	 */
	private Window pdfRenderWindow;

	/**
	 * Hands the parent layout, context and application to the superclass; the injected fields are
	 * filled in by the injector after construction.
	 */
	@Inject
	public RksvProtocolsTable(VerticalLayout parent, IEclipseContext context, MApplication app) {
		super(parent, context, app);
	}
	
	public ArrayList<Integer> getCoordinateSystem() {
		return coordinateSystem;
	}

	/**
	 * Passing true asks the datamart for the limited first portion and false for the full result.
	 * operativeDtoContainer is cleared first, so a null cell set leaves no stale container.
	 * moreToLoad is copied from the datamart after each fetch.
	 */
	public DerivedCellSet getCellSet(boolean limited) {
		operativeDtoContainer = null;
		DerivedCellSet cellSet = datamartInstance.getResults(limited, getTaskOperativeDtoClass(), getTaskInitialOperativeDtos());
		moreToLoad = datamartInstance.isMoreToLoad();
		if (cellSet != null) {
			operativeDtoContainer=cellSet.getOperativeDtoContainer();
		}
		return cellSet;
	}
	
	/**
	 * Only the first table gets focus; with no tables built yet nothing happens.
	 */
	@Focus
	public void setFocus() {
		if (tables != null && !tables.isEmpty()) {
			tables.get(0).focus();
		}
	}
	
	/**
	 * Runs after injection: initView on the superclass comes first, then this view registers for
	 * locale changes, dispatcher events and filter changes. filterGenerator must already exist
	 * here.
	 */
	@PostConstruct
	public void activate() {
		super.initView();;
		user.addUserLocaleListener(this);
		eventDispatcher.addEventReceiver(this);
		filterGenerator.addFilterChangeListener(this);
	}
	
	/**
	 * Removes the same three listeners in the same order before the superclass tears the view
	 * down, so no callback reaches a destroyed view.
	 */
	@PreDestroy
	public void deactivate() {
		user.removeUserLocaleListener(this);
		eventDispatcher.removeEventReceiver(this);
		filterGenerator.removeFilterChangeListener(this);
		super.destroyView();;
	}

	/**
	 * Builds the lasting parts of the view once: filter decorator, layout manager, datamart,
	 * filter UI, empty coordinate and tab structures, and the toolbar. The data itself is built
	 * later by createComponents.
	 */
	public void createView(VerticalLayout parent) {
		
		// put this table into the context
		getContext().set(IE4Table.class, this);

		this.tables = new ArrayList<CellSetFilterTable>();
		this.tableFilterDecorator = new TableFilterDecorator(this.dslMetadataService, user.getLocale());
		// Filter bar text input waits 500 ms after typing stops before it filters.
		tableFilterDecorator.setTextChangeTimeout(500);

		//styling
		parent.setPrimaryStyleName("osbp");
	    parent.setId("parent");
		parent.setSizeFull();
	    
		layoutManager = new ViewLayoutManager();
	    layoutManager.init(parent);
	    this.parent = parent;

	    // create the datamart
	    datamartInstance = new RksvProtocolsDatamart();
	    datamartInstance.setUser(user);
	    
		// create the filter generator
	    Boolean showCaption = ConfigurationServiceBinder.getConfigurationBoolean("Userinterface", "Table net.pelnono.pos.rksv.ui.tables.RksvProtocols showCaption", false);
	    filterGenerator = new DatamartFilterGenerator(datamartInstance, getContext(), showCaption, 10);
	    // create the filter ui
	    filterGenerator.createUIFilters(layoutManager);
		
	    // prepare data generation
	    this.coordinateSystem = new ArrayList<Integer>();  
		this.attributeLookupMap = new HashMap<String, PropertyLookup>();
	    this.tabSheets = new HashMap<Component, ArrayList<ArrayList<Integer>>>();
	    
		// A fresh id per view lets ACTION events from this toolbar be told apart from those of
		// other open tables.
		toolbarUUID = UUID.randomUUID().toString();
		toolbarClass = new RksvProtocolsToolbar();
		toolbarClass.createToolbar(this.eclipseContext, this.renderingEngine, this.themeResourceService, this.toolbarUUID);
		
		this.initDone = true;
	}
	
	/**
	 * Decides whether data may be shown, then rebuilds the whole data area from a limited cell
	 * set. It uses stored id selections to fill id filters first, builds tab sheets and tables,
	 * and starts a background full fetch when the datamart reports more rows.
	 */
	public void createComponents() {
		boolean render = false;

		// check for id filters
		List<DatamartFilter> filters = datamartInstance.getFilters();
		int lastindex = filters.size()-1;
		for(DatamartFilter filter:datamartInstance.getFilters()) {
			// A filter is skipped when it is not marked select-by-id and either select-by-id mode
			// is off or it is the last filter in the list.
			if(!filter.isSelectbyid() && (!getSelectById() || filters.lastIndexOf(filter) == lastindex)) {
				continue;
			}
			if(filter.getType()==DatamartFilter.FilterType.BY_ID || filter.getType()==DatamartFilter.FilterType.BY_HISTUUID) {
				for(DatamartPrimary primary:datamartInstance.getPrimaryList().values()) {
					// A primary matches when its full entity name ends with a dot plus the
					// filter's entity name, e.g. a filter entity "RksvProto" matches a primary
					// "a.b.RksvProto".
					if(primary.getEntityName().endsWith("."+filter.getEntityName())) {
						// if selection exists initiate first rendering
						filter.setSql("");
						String key = primary.getEntityName() + "." + primary.getAttributeName();
						Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(getPart(), key);
						if (idSelectedObj != null) {
							// Integers are used as they are, Strings and UUIDHist ids are quoted,
							// and other types clear the filter: 42 gives "42", abc gives "'abc'".
							if(idSelectedObj instanceof Integer) {
								filter.setSql(((Integer)idSelectedObj).toString());
							} else if (idSelectedObj instanceof String) {
								filter.setSql("'"+(String)idSelectedObj+"'");
							} else if (idSelectedObj instanceof UUIDHist) {
								filter.setSql("'"+((UUIDHist)idSelectedObj).id+"'");
							} else {
								filter.setSql("");
							}
							// A stored selection forces rendering even when renderAllowed would
							// refuse.
							render = true; 
						} 
					} 
				} 
			} 
		}
		
		// render only if allowed
		if (render || renderAllowed()) {

			// rule of paging: get cached data for table overview only
			// detailed calculation, to be done later (on demand)
			DerivedCellSet cellSet = getCellSet(true);
		
			// Without a cell set a security message is shown and the method returns before the
			// data area is cleared, so the previous components stay visible.
			if (cellSet==null) {
				promptSecurityMessage(dslMetadataService.translate(user.getLocale().toLanguageTag(), "securityMessage"), layoutManager.getDataArea());
				return;
			}
			// we have to remove the former generated components
			layoutManager.getDataArea().removeAllComponents();

			getCoordinateSystem().clear();
			this.tables.clear();
	
			if (cellSet != null) {
				// the table can render directly, add background job
				// only if the is sufficient data and
				// paging is turned on
				if (moreToLoad) {
					// The background thread has no current UI, so the UI is captured here and
					// access() is used to run the full fetch under that UI's session lock.
					final UI fetchUi = UI.getCurrent();
					Runnable backgroundFetch = new Runnable() {
						public void run() {
							fetchUi.access(new Runnable() {
								@Override
								public void run() {
									// The full cell set replaces the limited one in every table
									// built above, and each table's selection is then restored
									// from the perspective context.
									DerivedCellSet cellSet = getCellSet(false);
									for (CellSetFilterTable table : tables) {
										initTableData(table, cellSet);
										manageSelection(table);
										filterGenerator.addFilterChangeListener(RksvProtocolsTable.this);
									}
								}
							});
						}
					};
					new Thread(backgroundFetch).start();
					// Cleared right after the thread starts; the background getCellSet(false) sets
					// it again from the datamart.
					moreToLoad = false;
				} else {
					// on datamart we can listen changes of filters
					filterGenerator.addFilterChangeListener(this);
				}
			}
			
			if (cellSet != null) {
				// create the dynamic axes for sql access
				for (int axis = 0; axis < cellSet.getAxes().size(); axis++) {
					// One zero per axis, e.g. three axes give [0, 0, 0], ready for createTabSheet
					// to set.
					getCoordinateSystem().add(0);
				}
				
				// create the data container recursive
				if(dataComponent!=null) {
					layoutManager.getDataArea().removeComponent(dataComponent);
					dataComponent = null;
				}
				// Two axes give a single table. Each axis beyond the second adds one level of tab
				// sheets, so three axes give one tab sheet of tables.
				if (cellSet.getAxes().size() >= 2) {
					dataComponent = createTabSheet(cellSet, cellSet.getAxes().size());
	
					if (dataComponent != null) {
						dataComponent.setSizeFull();
						dataComponent.setId("dataComponent");
						layoutManager.getDataArea().addComponent(dataComponent);
						// Expand ratio 1 makes the data component take all space the filters
						// leave.
						layoutManager.getDataArea().setExpandRatio(dataComponent, 1f);
					}
				} else {
					log.error("at least 2 axes from referenced datamart " + 	//
							"RksvProtocols" + //
							" are needed to render " + //
							"RksvProtocols");
				}
			} else {
				log.error("referenced datamart " + //
						"RksvProtocols" + //
						" generates no results");
			}
		}
	}

    public void setEnableManualInput(boolean manualInput) {
        // do nothing
    }

    public void setInput(Object dto) {
        // do nothing
    }
	
	/**
	 * Always false, so renderAllowed returns true and createComponents only looks at filters
	 * marked select-by-id.
	 */
	private boolean getSelectById() {
		return false;
	}

	/**
	 * Fetched from the Eclipse context on each call, so it reflects the session set there at that
	 * moment.
	 */
	public ISession getSession() {
		return eclipseContext.get(ISession.class);
	}

	/**
	 * Works down the axes from the highest one. axisNo counts the axes still to place, and axis =
	 * axisNo - 1 is the one turned into tabs. For each position the coordinate at axis is set to
	 * the tab number, a copy is stored for that tab, and the method recurses with axis. With 3
	 * axes and two positions on axis 2, the stored lists are [0,0,0] and [0,0,1], each tab holding
	 * a table. axisNo 2 ends the recursion with createTable.
	 */
	public Component createTabSheet(final DerivedCellSet cellSet, final Integer axisNo) {
		Component component = null;

		if (axisNo != 2) {
			final Integer axis = axisNo - 1;
			final TabSheet tabsheet = new TabSheet();
			tabsheet.setSizeFull();
			tabsheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
				
				public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
					// Only tab sheets built here are handled; the coordinate list is overwritten
					// in place so the containers that hold it see the chosen slice.
					if (tabSheets.containsKey(event.getTabSheet())) {
						getCoordinateSystem().clear();
						getCoordinateSystem().addAll(getCoordinates(event.getTabSheet()));
					}
				}

				private Collection<? extends Integer> getCoordinates(
						TabSheet tabsheet) {
					// Follows nested tab sheets until the selected tab is not a sheet, then
					// returns the stored coordinates at that tab's position.
					if (! (tabsheet.getTab(tabsheet.getSelectedTab()) instanceof TabSheet)) {
						int index = tabsheet.getTabPosition(tabsheet.getTab(tabsheet.getSelectedTab()));
						return tabSheets.get(tabsheet).get(index);
					} else {
						return getCoordinates((TabSheet)tabsheet.getTab(tabsheet.getSelectedTab()));
					}
				}
			});
			this.tabSheets.put(tabsheet, new ArrayList<ArrayList<Integer>>());
			DerivedAxis tabAxis = cellSet.getAxes().get(axis);
			int tabNo = 0;
			for (DerivedPosition column : tabAxis.getPositions()) {
				String title = null;
				for (DerivedMember member : column.getMembers()) {
					// Member captions are translated and joined with " / ", e.g. "North" and
					// "Retail" give the tab title "North / Retail".
					if (title == null) {
						title = dslMetadataService.translate(user.getLocale().toLanguageTag(), member.getCaption());
					} else {
						title += " / " + dslMetadataService.translate(user.getLocale().toLanguageTag(), member.getCaption());
					}
				}

				// The coordinate is set before the copy and the recursion, so the copy and any
				// table built below both see this tab's index.
				getCoordinateSystem().set(axis, tabNo);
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
			return createTable(cellSet);
		}
	}

	/**
	 * Configures a single-select filter table, loads the current cell set into it and wires
	 * listeners. Selections are broadcast, and column collapse, order and width are stored in user
	 * properties. The returned component is the wrapping layout, not the table itself.
	 */
	public Component createTable(final DerivedCellSet cellSet) {
		final CellSetFilterTable table = new CellSetFilterTable();
		// Recorded so receiveEvent can check that a REFRESH arrives in the UI that owns these
		// tables.
		parentUi = UI.getCurrent();

		// create a layout for a table component
		final VerticalLayout tableLayout = new VerticalLayout();

		table.setImmediate(true);
		table.setMultiSelect(false);
		table.setColumnCollapsingAllowed(true);
		table.setColumnReorderingAllowed(true);
		table.setId("table");
		table.setRowHeaderMode(CellSetFilterTable.RowHeaderMode.HIDDEN); // hide
																	// row
																	// indexes
		table.setFilterDecorator(tableFilterDecorator);
		table.setFilterBarVisible(true);
		table.setSelectable(true);
		table.setSizeFull();
		tableLayout.addComponent(table);
		// Added to tables before data is loaded, so focus, refresh and exports reach it right
		// away.
		this.tables.add(table);

		// place data into table
		initTableData(table, cellSet);

		// Turns the selected item id into a row index, accepting an Integer or a one-element
		// collection, and uses it as an index into the datamart's primary key lists. A valid index
		// sends SELECT events for the main key and for every other primary with keys. Otherwise a
		// deselection is sent.
		table.addValueChangeListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				log.debug("valueChange {}", event);
				Object msg = null;
				Object id = null;
				String target = null;
				Object value = table.getValue();
				int selection = -1;
				if(value instanceof Integer) {
					selection = ((Integer)value).intValue();
				} else if (value instanceof Collection<?> && ((Collection<?>)value).size()==1) {
					value = ((Collection<?>)value).iterator().next();
					if(value instanceof Integer) {
						selection = ((Integer)value).intValue();
					}
				}
				List<Object> primaryListKeys = datamartInstance.getPrimaryListKeys("__RksvProto__ID__");
				if (selection != -1 && !primaryListKeys.isEmpty()) {
					// get relevant information and send a select event
					// first the container id/histuuid
					MPart part = getPart();
					// Item ids match positions in the key list, e.g. row 3 selects
					// primaryListKeys.get(3).
					Object idObj = primaryListKeys.get(selection);
					// prepare selection within context
					SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", null);
					SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", idObj);
					isSelected = true;
					// The sender is this table's id, which receiveEvent checks so the table
					// ignores its own echoes.
					EventDispatcherEvent evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
							EventDispatcherEvent.EventDispatcherCommand.SELECT, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", "net.pelnono.pos.rksv.ui.tables.RksvProtocols"); 
					evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
					log.debug("sendEvent from Valuechange {}", evnt);
					eventDispatcher.sendEvent(evnt);
					// then the other primaries
					for(String alias:datamartInstance.getPrimaryList().keySet()) {
						if(!"__RksvProto__ID__".equals(alias) && !datamartInstance.getPrimaryListKeys(alias).isEmpty()) {
							String attribute = datamartInstance.getPrimaryList().get(alias).getEntityName()+"."+datamartInstance.getPrimaryList().get(alias).getAttributeName();
							evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
									EventDispatcherEvent.EventDispatcherCommand.SELECT, attribute, "net.pelnono.pos.rksv.ui.tables.RksvProtocols"); 
							idObj = datamartInstance.getPrimaryListKeys(alias).get(selection);
							// prepare selection within context
							SelectionStore.removeSelectionFromPerspectiveContext(part, attribute, null);
							SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
							evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
							log.debug("sendEvent from Valuechange {}", evnt);
							eventDispatcher.sendEvent(evnt);
						}
					}
					
				} else {
					Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(getPart(), "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow");
					// With keys present and no earlier selection stored there is nothing to clear,
					// so no event is sent.
					if(!primaryListKeys.isEmpty() && idSelectedObj==null) {
						// nothing was selected before - no deselection to send
					} else {
						// send a deselection with a placeholder id of the matching type
						MPart part = getPart();
						final Object idSelectedObj1 = idSelectedObj;
						Object idObj = null;
						// The placeholder follows the type of the stored id: "xxx" for String or
						// UUIDHist, -1 for Integer, null for anything else. An earlier id 42 gives
						// a deselection with -1.
						if (idSelectedObj1 instanceof String || idSelectedObj1 instanceof UUIDHist) {
							idObj = "xxx";
						} 
						if (idSelectedObj1 instanceof Integer) {
							idObj = -1;
						}
						// prepare selection within context
						SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", null);
						SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", idObj);
						isSelected = false;
						EventDispatcherEvent evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
								EventDispatcherEvent.EventDispatcherCommand.SELECT, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", "net.pelnono.pos.rksv.ui.tables.RksvProtocols"); 
						evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
						log.debug("sendDeselectEvent {}", evnt);
						eventDispatcher.sendEvent(evnt);
						// then the other primaries
						for(String alias:datamartInstance.getPrimaryList().keySet()) {
							if(!"__RksvProto__ID__".equals(alias) && !datamartInstance.getPrimaryListKeys(alias).isEmpty()) {
								String attribute = datamartInstance.getPrimaryList().get(alias).getEntityName()+"."+datamartInstance.getPrimaryList().get(alias).getAttributeName();
								evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
										EventDispatcherEvent.EventDispatcherCommand.SELECT, attribute, "net.pelnono.pos.rksv.ui.tables.RksvProtocols"); 
								// The other primaries choose their placeholder from the type of
								// their first key, which exists because the list was checked for
								// emptiness above.
								idSelectedObj = datamartInstance.getPrimaryListKeys(alias).get(0);
								idObj = null;
								if (idSelectedObj instanceof String || idSelectedObj instanceof UUIDHist) {
									idObj = "xxx";
								} 
								if (idSelectedObj instanceof Integer) {
									idObj = -1;
								}
								// prepare selection within context
								SelectionStore.removeSelectionFromPerspectiveContext(part, attribute, null);
								SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
								evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
								log.debug("sendDeselectEvent {}", evnt);
								eventDispatcher.sendEvent(evnt);
							}
						}
					}
				}
				
				// Dumps the perspective's selection after every change, whether a selection or a
				// deselection was sent.
				SelectionStore.dumpSelectionOfPerspective(getPart());
				}
			
			
		});

		/**
		 * After collapsing / expanding tables, we store this changes in user property; 
		 * e.g.: user does not want to see columns with IDs
		 */
		table.addColumnCollapseListener(new CellSetFilterTable.ColumnCollapseListener() {

			// The key is the enclosing class's canonical name plus column id plus ".collapsed",
			// the same form tableSettingsByUserProperties reads. Collapsing stores "true" and
			// expanding removes the key, so a missing key means the default applies.
			public void columnCollapseStateChange(
					CustomTable.ColumnCollapseEvent event) {
				Object columnId = event.getPropertyId();
				Object source = event.getSource();
				String propertyKey = this.getClass().getEnclosingClass().getCanonicalName() + "." + columnId.toString()
						+ ".collapsed";
				if (source instanceof CustomTable) {
					if(((CustomTable)source).isColumnCollapsed(columnId)) {
						user.addToProperties(propertyKey, "true");
					} else {
						user.removeFromProperties(propertyKey);
					}
				}
			}
		});

		/**
		 * After reordering columns, we store this changes in user property; 
		 * e.g.: set the column with the results at first position
		 */
		table.addColumnReorderListener(new CellSetFilterTable.ColumnReorderListener() {

			@SuppressWarnings("unused")
			@Override
			public void columnReorder(CellSetFilterTable.ColumnReorderEvent event) {
				Object source = event.getSource();

				// One key for the whole table; its value maps each position to the column id shown
				// there.
				String propertyKey = this.getClass().getEnclosingClass().getCanonicalName() + ".columns";
				
				if (source instanceof CellSetFilterTable) {
					Map<Object, Integer> visibleColumnsPositions = new HashMap<Object, Integer>();

					Object[] visibleColumns = ((CellSetFilterTable) source).getVisibleColumns();

					// Column ids are cast to Integer, e.g. visible columns [2, 0, 1] are stored as
					// {0=2, 1=0, 2=1}.
					for (int i = 0; i < visibleColumns.length; i++) {
						Object visibleColumnKey = visibleColumns[i];
						visibleColumnsPositions.put(i, (Integer) visibleColumnKey);
					}

					if (visibleColumns != null) {
						log.debug("storePositions for table {}: {}", this.getClass().getCanonicalName(),
								visibleColumnsPositions);
						user.addToProperties(propertyKey, visibleColumnsPositions);
					}
				}
			}
		});
		
		/**
		 * After resizing columns, we store this changes in user property; 
		 */
		table.addColumnResizeListener(new CellSetFilterTable.ColumnResizeListener() {

			@Override
			public void columnResize(CustomTable.ColumnResizeEvent event) {
				// Widths are stored as strings under "<class>.<column>.width" and parsed back in
				// tableSettingsByUserProperties.
				int width = event.getCurrentWidth();
				Object columnId = event.getPropertyId();
				user.addToProperties(this.getClass().getEnclosingClass().getCanonicalName()+ "." +	columnId.toString() + ".width", String.valueOf(width));
			}
		});
		
		table.setImmediate(true);
		// The layout, not the table, becomes the tab content or data component.
		return tableLayout;
	}

	/**
	 * Initialize table components
	 * 
	 * @param table
	 * @param cellSet
	 */
	public void initTableData(final CellSetFilterTable table, DerivedCellSet cellSet) {
		// collect the lookup services for labels/captions and formats
attributeLookupMap.put("RECEIPTGENERATIONTIME", new PropertyLookup(themeResourceService, dslMetadataService, blobService, user.getLocale()).setFormat("MEDIUMDATESHORTTIME").setHideLabel(false).setCollapseColumn(false));
// The id column is collapsed by default, while the receipt generation time column above it uses a
// medium date with short time and stays visible.
attributeLookupMap.put("__RKSVPROTO__ID__", new PropertyLookup(themeResourceService, dslMetadataService, blobService, user.getLocale()).setCollapseColumn(true));
		log.debug("initTableData");
		// A new container is built on each call and replaces dataSourceContainer, so only the most
		// recent one is updated in place by dataRefresh.
		dataSourceContainer = new CellSetIndexedContainer(eclipseContext, attributeLookupMap, cellSet, coordinateSystem, false);
		table.setContainerDataSource(dataSourceContainer);
		dataSourceContainer.addExtras(table);

		// User settings are applied after the data source is set, because they need the table's
		// columns to exist.
		tableSettingsByUserProperties(table);
	}

	/**
	 * select table row if the selected dto is available in datamart
	 * 
	 * @param table
	 */
	public void manageSelection(CellSetFilterTable table) {
		// Looks up the stored id's row in the main key list and selects and scrolls to it. When
		// nothing valid is stored, or the key list is empty, it sends the same deselection events
		// as the value change listener without changing isSelected.
		List<Object> primaryListKeys = datamartInstance.getPrimaryListKeys("__RksvProto__ID__");
		MPart part = getPart();
		Object idSelectedObj = SelectionStore.getSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow");
		if (idSelectedObj != null && !primaryListKeys.isEmpty()) {
			int index = primaryListKeys.indexOf(idSelectedObj);
			if (index >= 0) {
				if (table.getItemIds().size() > 0) {
					if (table.containsId(index)) {
						table.setValue(index);
						int pl = table.getPageLength();
						// Scrolls so the selected row sits about mid-page: index 40 with page
						// length 15 starts the page at 33, while index 5 gives -2 and the page is
						// left as it is.
						int newIndex = index - pl / 2;
						if (newIndex > 0) {
							table.setCurrentPageFirstItemIndex(newIndex);
						}
					}
					// call this otherwise it is not applied
					table.sanitizeSelection();
				}
			}
		} else {
			if(!primaryListKeys.isEmpty() && idSelectedObj==null) {
				// nothing was selected before - no deselection to send
			} else {
				final Object idSelectedObj1 = idSelectedObj;
				Object idObj = null;
				if (idSelectedObj1 instanceof String || idSelectedObj1 instanceof UUIDHist) {
					idObj = "xxx";
				} 
				if (idSelectedObj1 instanceof Integer) {
					idObj = -1;
				}
				// prepare deselection in context
				SelectionStore.removeSelectionFromPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", null);
				SelectionStore.putSelectionToPerspectiveContext(part, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", idObj);
				EventDispatcherEvent evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
						EventDispatcherEvent.EventDispatcherCommand.SELECT, "net.pelnono.pos.rksv.model.entities.RksvProto.numOfRow", "net.pelnono.pos.rksv.ui.tables.RksvProtocols"); 
				evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
				log.debug("sendDeselectEvent {}", evnt);
				eventDispatcher.sendEvent(evnt);
				// then the other primaries
				for(String alias:datamartInstance.getPrimaryList().keySet()) {
					List<Object> pLKs = datamartInstance.getPrimaryListKeys(alias);
					if(!"__RksvProto__ID__".equals(alias) && !pLKs.isEmpty()) {
						DatamartPrimary pL4alias = datamartInstance.getPrimaryList().get(alias);
						String attribute = pL4alias.getEntityName()+"."+pL4alias.getAttributeName();
						evnt = new EventDispatcherEvent(getContext().get(MPerspective.class),
								EventDispatcherEvent.EventDispatcherCommand.SELECT, attribute, "net.pelnono.pos.rksv.ui.tables.RksvProtocols"); 
						idSelectedObj = pLKs.get(0);
						idObj = null;
						if (idSelectedObj instanceof String || idSelectedObj instanceof UUIDHist) {
							idObj = "xxx";
						} 
						if (idSelectedObj instanceof Integer) {
							idObj = -1;
						}
						// prepare deselection in context
						SelectionStore.removeSelectionFromPerspectiveContext(part, attribute, null);
						SelectionStore.putSelectionToPerspectiveContext(part, attribute, idObj);
						evnt.addItem(EventDispatcherEvent.EventDispatcherDataTag.ID, idObj);
						log.debug("sendDeselectEvent {}", evnt);
						eventDispatcher.sendEvent(evnt);
					}
				}
			}
		}

	}

	/**
	 * Get properties of table (columns) that are saved in the user entity
	 * 
	 * @param table
	 */
	public void tableSettingsByUserProperties(final CellSetFilterTable table) {

		// visibleColumns
		Map<Object, Integer> visibleColumnsMap = user.getColumnUtil()
				.getVisibleColumns(this.getClass().getCanonicalName() + ".columns");
		if (visibleColumnsMap != null) {
			boolean modifiedVisibleColumns = false;
			boolean resetStoredPositions = true;
			// check if we have the same amount of columns first
			Set<Object> keySet = visibleColumnsMap.keySet();
			// Stored positions apply only when their count equals the current column count; any
			// other count resets them.
			if (keySet.size() == table.getVisibleColumns().length) {
				resetStoredPositions = false;
				// Order counts as changed when any position maps to a different column, e.g. {0=0,
				// 1=2, 2=1} differs at position 1.
				for (Object visibleColumnKey : keySet) {
					Integer colHash = visibleColumnsMap.get(visibleColumnKey);
					// check if the stored order differs from the default order
					if (!((Integer) visibleColumnKey).equals(colHash)) {
						modifiedVisibleColumns = true;
						break;
					}
				}

				if (modifiedVisibleColumns) {
					try {
						Object[] visibleColumns = visibleColumnsMap.values().toArray();
						table.setVisibleColumns(visibleColumns);
					} catch (IllegalArgumentException e) {
						log.error("tableSettingsByUserProperties: exception ignored", e);
						// A stored order the table rejects is replaced by the default order below.
						resetStoredPositions=true;
					}
				}
			}
			if (resetStoredPositions) {
				log.debug("resetStoredPositions for table {})", this.getClass().getCanonicalName());
				// The default order maps each position to itself, e.g. three columns give {0=0,
				// 1=1, 2=2}. Nothing is written when no order was stored.
				Map<Object, Integer> visibleColumnsPositions = new HashMap<Object, Integer>();
				
				Object[] visibleColumns = table.getVisibleColumns();
				
				for (int i = 0; i < visibleColumns.length; i++) {
					visibleColumnsPositions.put(i, i);
				}
				user.addToProperties(this.getClass().getCanonicalName() + ".columns", visibleColumnsPositions);
			}
		}
		
		for(Object visibleId:table.getVisibleColumns()) {
			String widthStr = user.getColumnUtil()
					.getColumnWidth(this.getClass().getCanonicalName() + "." + visibleId.toString() + ".width");
			
			if(widthStr!=null) {
				try {
					// A stored width that is not a number throws NumberFormatException, which is
					// an IllegalArgumentException, so it is logged here and that column keeps its
					// width.
					table.setColumnWidth(visibleId, Integer.parseInt(widthStr));
				} catch (IllegalArgumentException e) {
					log.debug("widthStr: {}", widthStr);
					log.error("tableSettingsByUserProperties: exception ignored", e);
				} 
			}
		}
		
		// collapsed columns
		String[] headers = table.getColumnHeaders();
		for (Object propertyId : table.getContainerDataSource().getContainerPropertyIds()) {
			String collapsedColumn = user.getColumnUtil().getColumnCollapsed(
					this.getClass().getCanonicalName() + "." + propertyId + ".collapsed");
			try {
				if (collapsedColumn == null) {
					// without a stored setting only key columns (header contains __ID__) are collapsed
					if (((Integer)propertyId)<0 || ((Integer)propertyId)>=headers.length || !headers[(Integer)propertyId].contains("__ID__")) {
						continue;
					}
				}
				table.setColumnCollapsed(propertyId, true);
			} catch (IllegalArgumentException e) {
				log.error("tableSettingsByUserProperties: exception ignored for column '{}'", collapsedColumn, e);
			} 
		}
	}
	
	/**
	 * refresh the table with data from datamart
	 * @param event: The event that may have caused the refresh
	 * 
	 */
	public void dataRefresh(EventDispatcherEvent event) {
		
		// A refresh from another perspective is ignored while this table holds a row selection, so
		// that selection is not lost.
		if(this.isSelected && event!=null && event.getPerspective()!=null && !event.getPerspective().equals(this.getPerspective())) {
			// this is a refresh that is caused by events from another perspective - ignore in this case
			log.debug("ignore refresh from different perspective due to selection");
			return;
		}
		try {
			// Calls without a current UI, e.g. from a background thread, borrow the first table's
			// UI so the containers can update.
			if(UI.getCurrent()==null) {
				for (CellSetFilterTable table : this.tables) {
					UI.setCurrent(table.getUI());
					// only the first is handled
					break;
				}
			}
			// No container yet, or a failed in-place update, leads to a full rebuild through
			// renderData.
			if (dataSourceContainer==null || !dataSourceContainer.updateContainer(getCellSet(true))) {
				// cannot update - perform a full rebuild of the table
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
	 * When select-by-id mode is on, rendering needs at least one counted filter and every required
	 * non-id filter to have selected data. For example, two non-id filters with one required and
	 * empty give false. When the mode is off, the result is true.
	 */
	public boolean renderAllowed() {
		
		if(getSelectById()) {
			boolean allOptionalOrSet=true;
			int cnt = 0;
		
			for(DatamartFilter filter:datamartInstance.getFilters()) {
				if(filter.getType()==DatamartFilter.FilterType.BY_ID || filter.getType()==DatamartFilter.FilterType.BY_HISTUUID) {
					if(filter.getType()==DatamartFilter.FilterType.BY_ID || filter.getType()==DatamartFilter.FilterType.BY_HISTUUID) {
						if(!filter.getSql().isEmpty()) {
							cnt++;
							allOptionalOrSet=true;
						} 
					}
				} else {
					cnt++;
					if (!filter.isOptional() && filter.getSelectedData().isEmpty()) {
						allOptionalOrSet=false;
					}
				}
			}
			return allOptionalOrSet && cnt > 0;
		}
		return true;
	}
	
	/**
	 * Pushes the new locale into the filter decorator, the tables, the attribute lookups and the
	 * container, and translates the view label again; before createView has finished it does
	 * nothing.
	 */
	public void localeChanged(Locale locale) {
		if(initDone) {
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
			layoutManager.setLabelValue(dslMetadataService.translate(locale.toLanguageTag(),"RksvProtocols"));
		}
	}
	
	/**
	 * Handles dispatcher events one at a time under eventSynchronizer: selections from others
	 * re-render, refreshes and saves or deletes of this entity reload data, toolbar actions export
	 * or download, and finished jobs refresh.
	 */
	public void receiveEvent(final EventDispatcherEvent event) {
			synchronized (eventSynchronizer) {
				final String topic = event.getTopic();
				switch (event.getCommand()) {
				
				case SELECT:
					MPerspective perspective = eclipseContext.get(MPerspective.class);
					if (perspective != null) {

						// The active part may list the senders it accepts in its
						// "accepted_senders" transient data; without such a list every sender is
						// accepted.
						ArrayList<String> allowedSenderParts = (ArrayList<String>) eclipseContext.getActive(MPart.class).getTransientData().get("accepted_senders");
	
						// Requires a matching or missing perspective, an accepted sender that is
						// not this table, and finally filterGenerator.selectItem returning true;
						// selectItem runs only when the other checks pass.
						if( (event.getPerspective()==null || (perspective==null || event.getPerspective().equals(perspective)) ) && 	
							(	((allowedSenderParts==null || allowedSenderParts.contains(event.getSender()))) ||
								 	allowedSenderParts==null
							) &&
								!event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvProtocols") &&
								filterGenerator.selectItem(event, getSelectById())) {
							log.debug("case SELECT - sender:{}", event.getSender());
							renderData();
						}
					}
					break;
					
				case REFRESH:
					if (!event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvProtocols") &&
							UI.getCurrent() == parentUi &&
							topic.equals("net.pelnono.pos.rksv.model.entities.RksvProto")) {
						// The cache is cleared first, so the refresh reads current data instead of
						// cached results.
						datamartInstance.clearCache();
						dataRefresh(event);
					}
					break;
				case SAVE:
				case DELETE:
					if (!event.getSender().equals("net.pelnono.pos.rksv.ui.tables.RksvProtocols") && 
							topic.equals("net.pelnono.pos.rksv.model.entities.RksvProto")) {
						datamartInstance.clearCache();
						// we refresh the table only if the current can be affected
						if(datamartInstance.contains(event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.ID))) {
							dataRefresh(event);
						}
					}
					break;
				case ACTION:
					if (toolbarUUID.equals(topic) && event.getData().containsKey(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID)) {
						Object id = event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID);
						if(id instanceof TableActionEnum) {
							TableActionEnum enumId = (TableActionEnum)id;
							switch (enumId) {
							// Each export runs once per table, leaves out collapsed columns and
							// uses the view caption as the report title.
							case EXPORT_EXCEL:
								for (CellSetFilterTable table : tables) {
									ExcelExport excelExport = new ExcelExport(table, themeResourceService);
									excelExport.excludeCollapsedColumns();
									excelExport.setReportTitle(layoutManager.getCaption());
									excelExport.export();
								}
								break;
							case EXPORT_CSV:
								for (CellSetFilterTable table : tables) {
									CsvExport csvExport = new CsvExport(table, themeResourceService);
									csvExport.excludeCollapsedColumns();
									csvExport.setReportTitle(layoutManager.getCaption());
									csvExport.export();
								}
								break;
							case EXPORT_PDF:
								for (CellSetFilterTable table : tables) {
									PdfExport pdfExport = new PdfExport(table, themeResourceService);
									pdfExport.excludeCollapsedColumns();
									pdfExport.setReportTitle(layoutManager.getCaption());
									pdfExport.export();
								}
								break;
							case DOWNLOAD_REPORT:
								// While a download dialog is open, another request returns here at
								// once.
								if (pdfRenderWindow != null) {
									return;
								}
								final String reportName = (String)event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.STRING);
								final IReportRegistration registration = ReportRegistrationServiceBinder.getReportRegistrationService(reportName);
								pdfRenderWindow = new Window();
								
								final Button downloadButton = new Button(dslMetadataService.translate(user.getLocale().toLanguageTag(), "download file")+" "+reportName+".pdf");
								final Label progressLabel = new Label(dslMetadataService.translate(user.getLocale().toLanguageTag(), "generating")+"...");
								final ProgressBar progressBar = new ProgressBar();
								progressBar.setIndeterminate(true);

								// Runs on its own thread so the dialog appears right away. If the
								// report's id filters cannot be reset, the dialog is closed and a
								// warning shown. Otherwise the button gets a download resource and
								// is enabled once the PDF is ready.
								Runnable r = new Runnable() {

									@Override
									public void run() {
										try {
											VerticalLayout vl = new VerticalLayout();
											RuntimeBaseReport newInstance = registration.instantiateReport(vl, 
													eclipseContext, 
													getApplication(), 
													dslMetadataService,
													themeResourceService, 
													user);
											if (!newInstance.resetIdFilters()) {
												if(pdfRenderWindow != null && pdfRenderWindow.isClosable()) {
													pdfRenderWindow.close();
												}
												OurNotification.show("preparing for download failed", "preparing report for download failed", OurNotification.Type.WARNING_MESSAGE, reportName);
												return;
											}
											// The file name is the report name plus the current
											// time in milliseconds, so each download gets a
											// distinct name.
											FileDownloader fileDownloader = new FileDownloader(new StreamResource(newInstance, reportName+"_"+System.currentTimeMillis()+".pdf") {
												public DownloadStream getStream(){
													// The stream is read from the field when the user
													// clicks, so it serves whatever PDF was stored there
													// last.
													DownloadStream ds = new DownloadStream(is, getMIMEType(), getFilename());
													ds.setBufferSize(getBufferSize());
													ds.setCacheTime(getCacheTime());
													return ds;
												}
											});
											fileDownloader.extend(downloadButton);
											is = newInstance.getPDF();
											progressLabel.setValue(dslMetadataService.translate(user.getLocale().toLanguageTag(), "Ready to download"));
											downloadButton.setEnabled(true);
											progressBar.setVisible(false);
										} finally {
											// Closing a ByteArrayInputStream has no effect, so the
											// PDF can still be read by getStream afterwards.
											try {
												if(is!=null) {
													is.close();
												}
											} catch (Exception e) {
											}
										}
									}
								};
								
								// Disabled until the worker thread has the PDF ready.
								downloadButton.setEnabled(false);
								Button closeButton = new Button(dslMetadataService.translate(user.getLocale().toLanguageTag(), "Close"));
								closeButton.addClickListener(new Button.ClickListener() {
									
									@SuppressWarnings("deprecation")
									public void buttonClick(Button.ClickEvent event) {
										// Stops a render still running, and in every case clears
										// the thread, closes the dialog and resets pdfRenderWindow
										// so a new download can start.
										try {
											if (reportPDFRendererThread!=null && reportPDFRendererThread.isAlive()) {
												reportPDFRendererThread.stop();
											}
										} catch (ThreadDeath e) {
											log.info("ThreadDeath exception caught");
											throw e;
										} finally {
											reportPDFRendererThread=null;
											pdfRenderWindow.close();
											pdfRenderWindow = null;
										}
										
									}
								});
								HorizontalLayout hl1 = new HorizontalLayout();
								hl1.setMargin(true);
								hl1.addComponent(progressBar);
								hl1.addComponent(progressLabel);
								hl1.setSpacing(true);
								HorizontalLayout hl2 = new HorizontalLayout();
								hl2.setMargin(true);
								hl2.addComponent(downloadButton);
								hl2.addComponent(closeButton);
								VerticalLayout vl = new VerticalLayout();
								vl.setMargin(true);
								vl.addComponent(hl1);
								vl.addComponent(hl2);
								pdfRenderWindow.setContent(vl);
								
								UI.getCurrent().addWindow(pdfRenderWindow);
								pdfRenderWindow.center();
								pdfRenderWindow.bringToFront();
								
								// The thread is stored so the close button can stop it.
								reportPDFRendererThread = new Thread(r);
								reportPDFRendererThread.start();

								OurNotification.show("preparing for download", "preparing report for download", OurNotification.Type.TRAY_NOTIFICATION, reportName);
								break;
							default:
							}
						}
					}
					break;
				case FINISHED:
					// Refreshes when the topic is a dot-bounded suffix of the entity name, e.g.
					// "RksvProto" or "entities.RksvProto"; the full name has no leading dot and
					// does not match.
					if ("net.pelnono.pos.rksv.model.entities.RksvProto#"
							.endsWith("." + topic + "#")) {
						dataRefresh(event);
					}
					break;
				default:
					break;
				}
				
			}
	}
	
    // listen for changes of datamartfilters
	public void filterChanged(DatamartFilter changedFilter) {
		if (changedFilter!=null) {
			// we forward selection if any
			MPerspective perspective = eclipseContext.get(MPerspective.class);
			EventDispatcherEvent evnt = new EventDispatcherEvent(perspective,
					EventDispatcherEvent.EventDispatcherCommand.SELECT, changedFilter.getName(), "net.pelnono.pos.rksv.ui.tables.RksvProtocols");
			evnt.addData(changedFilter.getSelectedData());
			log.debug("sendEvent for filterchange {}", evnt);
			eventDispatcher.sendEvent(evnt);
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
