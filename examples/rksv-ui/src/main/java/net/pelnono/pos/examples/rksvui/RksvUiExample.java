package net.pelnono.pos.examples.rksvui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.model.dtos.RksvConfigurationDto;
import net.pelnono.pos.rksv.model.dtos.RksvExportsDto;
import net.pelnono.pos.rksv.model.dtos.service.RksvConfigurationDtoService;
import net.pelnono.pos.rksv.model.dtos.service.RksvExportsDtoService;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;
import net.pelnono.pos.rksv.ui.ISecurityDeviceConfigSynchronizer;
import net.pelnono.pos.rksv.ui.SecurityDeviceConfigSynchronizerWrapper;
import net.pelnono.pos.rksv.ui.actions.CommandsProvider;
import net.pelnono.pos.rksv.ui.actions.GenerateEncryptionKeyAction;
import net.pelnono.pos.rksv.ui.actions.RksvCancelItemAction;
import net.pelnono.pos.rksv.ui.actions.RksvDeleteItemAction;
import net.pelnono.pos.rksv.ui.actions.RksvNewItemAction;
import net.pelnono.pos.rksv.ui.actions.RksvSaveItemAction;
import net.pelnono.pos.rksv.ui.functionlibraries.RksvConfigurationDialog;
import net.pelnono.pos.rksv.ui.functionlibraries.RksvExportDialog;
import net.pelnono.pos.rksv.ui.tables.RksvExportsTable;
import net.pelnono.pos.rksv.ui.tables.RksvProtocolsTable;
import net.pelnono.pos.rksv.ui.tables.RksvTurnoversTable;
import net.pelnono.pos.stubs.e4.ToolBarPresentationEngine;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.commands.MCommandsFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MAdvancedFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.osbp.blob.service.BlobService;
import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.dto.lib.impl.DtoServiceAccess;
import org.eclipse.osbp.ecview.core.common.context.IViewContext;
import org.eclipse.osbp.ecview.core.common.context.ViewContext;
import org.eclipse.osbp.runtime.common.annotations.IsDirty;
import org.eclipse.osbp.runtime.common.annotations.IsNew;
import org.eclipse.osbp.runtime.common.annotations.IsPositioned;
import org.eclipse.osbp.runtime.common.annotations.IsValid;
import org.eclipse.osbp.runtime.common.event.EventDispatcher;
import org.eclipse.osbp.runtime.common.event.EventDispatcherEvent;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.customfields.IBlobService;
import org.eclipse.osbp.ui.api.e4.IE4Dialog;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.user.User;
import org.eclipse.osbp.xtext.action.DialogActionEnum;
import org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

/**
 * Does the OSBP host's part for the RKSV screens (008): the "rksv" persistence unit on the database
 * of the RKSV client example, the services the parts and actions take from their e4 context, the
 * commands of CommandsProvider, and a Vaadin 7 servlet on localhost whose page shows the three
 * table parts and the export and configuration dialogs that call the function libraries and
 * actions.
 *
 * <pre>
 * [--db=jdbc-url] [--port=8080]
 * </pre>
 */
public class RksvUiExample {

	private static final Logger log = LoggerFactory.getLogger(RksvUiExample.class);

	/**
	 * Static so that the nested synchronizer and dialog classes can open EntityManagers on the one
	 * factory main creates.
	 */
	static EntityManagerFactory emf;
	/**
	 * Returns true for every group, action and class, so every permission check in the parts and
	 * datamarts passes.
	 */
	static final IUserAccessService USER_ACCESS = (group, action, className) -> true;
	static final IDSLMetadataService METADATA = (languageTag, key) -> key;

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) {
			// Arguments without both -- and = are ignored, and a repeated key keeps its last
			// value.
			if (arg.startsWith("--") && arg.contains("=")) {
				options.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		String url = options.getOrDefault("db", "jdbc:h2:./rksv-example;MODE=LEGACY");
		emf = Persistence.createEntityManagerFactory("rksv", Map.of("javax.persistence.jdbc.url", url));
		emf.createEntityManager().close(); // deploys the unit: its tables exist before the first query
		IPersistenceService persistence = new IPersistenceService() {
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return emf;
			}

			public Connection getPersistenceUnitConnection(String unit) throws SQLException {
				// Connections go straight to the options URL, the same database the factory was
				// created on.
				return DriverManager.getConnection(url, "sa", "");
			}
		};

		// bind the components and services as the host does
		RKSVClient client = new RKSVClient();
		client.bindPersistenceMethod(persistence);
		client.bindDSLMetadataService(METADATA);
		// The datamart binder, the RKSV client and both DTO services all get the one persistence
		// service, so every screen reads the same database.
		DatamartsServiceBinder.bindPersistenceService(persistence);
		DatamartsServiceBinder.bindUserAccessService(USER_ACCESS);
		DatamartsServiceBinder.bindDSLMetadataService(METADATA);
		RksvConfigurationDtoService configurations = new RksvConfigurationDtoService();
		configurations.bindPersistenceService(persistence);
		// Registration is what lets the dialogs below get these services from
		// DtoServiceAccess.getService by DTO class.
		DtoServiceAccess.registerService(configurations);
		RksvExportsDtoService exports = new RksvExportsDtoService();
		exports.bindPersistenceService(persistence);
		DtoServiceAccess.registerService(exports);
		// Set on a static field before any window opens, so RKSV UI code that goes through the
		// wrapper reaches this reporting instance.
		SecurityDeviceConfigSynchronizerWrapper.synchronizer = new ReportingSynchronizer();

		Tomcat tomcat = new Tomcat();
		// Each run gets a fresh temporary base directory for Tomcat's work files.
		tomcat.setBaseDir(Files.createTempDirectory("rksv-ui").toString());
		tomcat.setPort(Integer.parseInt(options.getOrDefault("port", "8080")));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", new File(".").getAbsolutePath());
		Wrapper servlet = Tomcat.addServlet(context, "rksv", new VaadinServlet());
		// VaadinServlet reads the UI init parameter to create a HostUI for each browser window.
		// productionMode turns off Vaadin's debug mode.
		servlet.addInitParameter("UI", HostUI.class.getName());
		servlet.addInitParameter("productionMode", "true");
		servlet.setAsyncSupported(true);
		context.addServletMappingDecoded("/*", "rksv");
		tomcat.start();
		// getLocalPort reports the port actually bound. With --port=0, Tomcat picks a free port,
		// and that port is the one printed.
		System.out.println("RKSV screens on http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
		// Blocks main until the server is shut down, which keeps the process running.
		tomcat.getServer().await();
	}

	/** The host's synchronizer of security devices: reports what it is asked. */
	static class ReportingSynchronizer implements ISecurityDeviceConfigSynchronizer {
		/**
		 * Each request is only logged and, on a request thread, shown as a notification; no device
		 * is generated or deleted.
		 */
		public void generateRksvSecurityDeviceConfig(String storedCashRegisterId) {
			report("generate the security device of " + storedCashRegisterId);
		}

		public void deleteNonExistentDevices(List<?> addedClientDevices) {
			report("keep only the security devices of " + addedClientDevices);
		}

		/** The cash register id of the protocol rows with this cash register number. */
		public String getCashRegisterUUID(String cashRegisterNumber) {
			// Each call opens its own EntityManager and closes it in finally, even when the query
			// throws.
			EntityManager em = emf.createEntityManager();
			try {
				List<?> ids = em.createQuery("SELECT DISTINCT e.cashRegisterId FROM RksvProto e WHERE e.cashRegisterNumber = :number")
						.setParameter("number", cashRegisterNumber).getResultList();
				report("cash register id of " + cashRegisterNumber + ": " + ids);
				// Returns the first distinct id found. With no ORDER BY, which of several ids
				// comes first is up to the database. When no protocol row has that number, the
				// number itself comes back: "REG1" with no rows gives "REG1".
				return ids.isEmpty() ? cashRegisterNumber : (String) ids.get(0);
			} finally {
				em.close();
			}
		}

		private static void report(String text) {
			log.info("synchronizer: {}", text);
			// UI.getCurrent() is null outside a Vaadin request thread, so the notification is
			// shown only when a window is current. The log line is always written.
			if (UI.getCurrent() != null) {
				Notification.show("synchronizer", text, Notification.Type.TRAY_NOTIFICATION);
			}
		}
	}

	/** One browser window of the host: its application model, services and parts. */
	public static class HostUI extends UI {

		/**
		 * These fields belong to one window. Each HostUI has its own context, model, perspective,
		 * tool bar engine and dispatcher, so events sent in one browser tab go to that tab's
		 * receivers only.
		 */
		private final IEclipseContext appContext = EclipseContextFactory.create("application");
		private final MApplication application = MApplicationFactory.INSTANCE.createApplication();
		private final MPerspective perspective = MAdvancedFactory.INSTANCE.createPerspective();
		private final ToolBarPresentationEngine engine = new ToolBarPresentationEngine();
		private final EventDispatcher eventDispatcher = new EventDispatcher();

		@Override
		protected void init(VaadinRequest request) {
			// CommandsProvider.init is handed an application that already holds one binding table.
			application.getBindingTables().add(MCommandsFactory.INSTANCE.createBindingTable());
			new CommandsProvider().init(application);
			// Every service the parts and actions inject is set here, before any part is made.
			// Child contexts created later see these values through their parent.
			appContext.set(MApplication.class, application);
			appContext.set(MPerspective.class, perspective);
			appContext.set(IUser.class, new User("Administrator"));
			appContext.set(IEventDispatcher.class, eventDispatcher);
			appContext.set(IDSLMetadataService.class, METADATA);
			appContext.set(IBlobService.class, new BlobService());
			// An anonymous implementation with no method bodies, so only the interface's default
			// methods apply.
			appContext.set(IThemeResourceService.class, new IThemeResourceService() {
			});
			appContext.set(IUserAccessService.class, USER_ACCESS);
			appContext.set(IPresentationEngine.class, engine);
			// tool items ask again whether they can run after each selection
			eventDispatcher.addEventReceiver(event -> {
				if (event.getCommand() == EventDispatcherEvent.EventDispatcherCommand.SELECT) {
					engine.updateEnablement();
				}
			});

			TabSheet tabs = new TabSheet();
			tabs.setSizeFull();
			// Each table part gets its own child context named after its id. The same id is the
			// part's element id and its layout's component id.
			tabs.addTab(part("protocols", RksvProtocolsTable.class), "Protocols");
			tabs.addTab(part("turnovers", RksvTurnoversTable.class), "Turnovers");
			tabs.addTab(part("exports", RksvExportsTable.class), "Exports");
			tabs.addTab(exportDialog(), "Export dialog");
			// The dialog is built right away. Building it registers it with this window's
			// dispatcher and loads the first stored configuration.
			tabs.addTab(new ConfigurationDialog().layout, "Configuration");
			setContent(tabs);
		}

		/** Makes a table part in its own context, with its tool bar (where it has one) above it. */
		private Component part(String id, Class<?> partClass) {
			// The part joins the perspective and gets its context, MPart and layout before
			// injection, so the part class can take all of them when make constructs it.
			MPart part = MBasicFactory.INSTANCE.createPart();
			part.setElementId(id);
			perspective.getChildren().add(part);
			IEclipseContext context = appContext.createChild(id);
			part.setContext(context);
			context.set(MPart.class, part);
			VerticalLayout layout = new VerticalLayout();
			layout.setId(id);
			layout.setSizeFull();
			context.set(VerticalLayout.class, layout);
			ContextInjectionFactory.make(partClass, context);
			// The part class may add a tool bar to the MPart while it is injected. If it does, the
			// tool bar's widget is cast to a Vaadin Component and placed above the table, and the
			// table gets all the remaining height.
			if (part.getToolbar() == null) {
				return layout;
			}
			VerticalLayout withToolbar = new VerticalLayout((Component) part.getToolbar().getWidget(), layout);
			withToolbar.setSizeFull();
			withToolbar.setExpandRatio(layout, 1f);
			return withToolbar;
		}

		/** The export dialog: pre-save through the function library, then the host saves the DTO. */
		private Component exportDialog() {
			TextField register = new TextField("cash register number");
			register.setId("exportRegister");
			DateField from = new DateField("from");
			DateField until = new DateField("until");
			Button save = new Button("Export", e -> {
				RksvExportsDto export = new RksvExportsDto();
				export.setCashRegisterNumber(register.getValue());
				// The one register field fills both the cash register number and the cash register
				// id.
				export.setCashRegisterId(register.getValue());
				export.setStartDate(from.getValue());
				export.setEndDate(until.getValue());
				// The DTO becomes the "main" bean of a fresh view context, which is how the
				// function library gets the export to work on.
				IEclipseContext context = dialogContext(export);
				try {
					// Only a true pre-save result stores the DTO and then sends a REFRESH for the
					// RksvExports entity through this window's dispatcher. A false result stores
					// nothing.
					if (RksvExportDialog.exportDialogPreSave(null, context)) {
						DtoServiceAccess.getService(RksvExportsDto.class).update(export);
						eventDispatcher.sendEvent(new EventDispatcherEvent(perspective,
								EventDispatcherEvent.EventDispatcherCommand.REFRESH,
								"net.pelnono.pos.rksv.model.entities.RksvExports", "host"));
						Notification.show("export stored", export.getExportFile(), Notification.Type.TRAY_NOTIFICATION);
					}
				} catch (RuntimeException ex) {
					log.error("export", ex);
					Notification.show("export failed", String.valueOf(ex), Notification.Type.ERROR_MESSAGE);
				}
			});
			save.setId("exportSave");
			return new FormLayout(register, from, until, save);
		}

		/**
		 * Each call makes a new child of the application context with its own view context. The
		 * bean goes under "main", and the window's user is registered as a view-context service.
		 */
		private IEclipseContext dialogContext(Object bean) {
			IEclipseContext context = appContext.createChild("dialog");
			ViewContext viewContext = new ViewContext();
			viewContext.setBean("main", bean);
			viewContext.registerService(IUser.class.getName(), appContext.get(IUser.class));
			context.set(IViewContext.class, viewContext);
			return context;
		}

		/**
		 * The configuration dialog: its state answers the actions' @CanExecute, its buttons run
		 * the actions, and it handles the ACTION events they send.
		 */
		public class ConfigurationDialog implements IE4Dialog, IEventDispatcher.Receiver {
			final VerticalLayout layout = new VerticalLayout();
			/**
			 * Field initializers run in order, so the context exists when viewContext is read from
			 * it. The bean starts as null until load sets one.
			 */
			private final IEclipseContext context = dialogContext(null);
			private final IViewContext viewContext = context.get(IViewContext.class);
			private final TextField name = new TextField("name");
			private final TextField port = new TextField("webservice port");
			private final Label key = new Label();
			private final Map<Button, Object> actions = new HashMap<>();
			/**
			 * dirty means the fields no longer match the "main" bean. isNew means the bean was not
			 * loaded from the store.
			 */
			private boolean dirty;
			private boolean isNew;

			ConfigurationDialog() {
				// The dialog registers itself as the IE4Dialog and sets the tool bar id before any
				// action is made, so the actions find both when they are injected. The same
				// "configurationDialog" text is the topic that receiveEvent accepts.
				context.set(IE4Dialog.class, this);
				context.set("TOOLBAR_UUID", "configurationDialog");
				eventDispatcher.addEventReceiver(this);
				name.setId("configName");
				port.setId("configPort");
				key.setId("configKey");
				HorizontalLayout toolbar = new HorizontalLayout();
				for (Class<?> action : List.of(RksvNewItemAction.class, RksvSaveItemAction.class,
						RksvDeleteItemAction.class, RksvCancelItemAction.class, GenerateEncryptionKeyAction.class)) {
					// One handler is made per action class with this context. It is reused for
					// every click and every enablement check.
					Object handler = ContextInjectionFactory.make(action, context);
					Button button = new Button(action.getSimpleName().replace("Action", ""), e -> {
						// After the action runs, the fields are reset from whatever bean is then
						// "main", which receiveEvent may have replaced, and dirty is cleared.
						ContextInjectionFactory.invoke(handler, Execute.class, context);
						show((RksvConfigurationDto) viewContext.getBean("main"));
					});
					// The button id is the action's simple name, e.g. RksvSaveItemAction, and the
					// caption drops "Action", giving RksvSaveItem.
					button.setId(action.getSimpleName());
					actions.put(button, handler);
					toolbar.addComponent(button);
				}
				name.addValueChangeListener(e -> edited());
				port.addValueChangeListener(e -> edited());
				layout.addComponents(toolbar, new FormLayout(name, port, key));
				// Only the first id from an unordered query is loaded. With no stored row, the
				// dialog starts on a new, empty DTO.
				List<?> stored = DtoServiceAccess.getService(RksvConfigurationDto.class)
						.findValues(RksvConfigurationDtoService.createJPQL("select e.id from RksvConfiguration e", Map.of()));
				load(stored.isEmpty() ? null : (String) stored.get(0));
			}

			private void load(String id) {
				RksvConfigurationDto dto = new RksvConfigurationDto();
				// A null id gives a new DTO that is never reloaded. Any other id is reloaded to
				// get the stored state of that row.
				isNew = id == null;
				if (!isNew) {
					dto.setId(id);
					dto = DtoServiceAccess.getService(RksvConfigurationDto.class).reload(dto);
				}
				// The actions and receiveEvent read this bean from the view context.
				viewContext.setBean("main", dto);
				show(dto);
			}

			private void show(RksvConfigurationDto dto) {
				// Setting the fields fires the value listeners, and edited can briefly mark the
				// form dirty while name and port are half updated. Setting dirty to false
				// afterwards leaves the form clean.
				name.setValue(dto.getName() == null ? "" : dto.getName());
				port.setValue(String.valueOf(dto.getWebservicePort()));
				key.setValue("key checksum: " + dto.getEncryptionKeyChecksum());
				dirty = false;
				updateEnablement();
			}

			private void edited() {
				RksvConfigurationDto dto = (RksvConfigurationDto) viewContext.getBean("main");
				// A null name compares as empty text and the port as its decimal text, so typing
				// "9200" over a stored 9200 leaves the form clean.
				boolean changed = !name.getValue().equals(dto.getName() == null ? "" : dto.getName())
						|| !port.getValue().equals(String.valueOf(dto.getWebservicePort()));
				// Enablement is re-evaluated only when dirty actually flips, not on every
				// keystroke.
				if (changed != dirty) {
					dirty = changed;
					updateEnablement();
				}
			}

			private void updateEnablement() {
				// Each handler's @CanExecute is invoked with false as the result if the handler
				// has none. Anything other than Boolean.TRUE disables the button.
				actions.forEach((button, handler) -> button.setEnabled(
						Boolean.TRUE.equals(ContextInjectionFactory.invoke(handler, CanExecute.class, context, false))));
			}

			@IsDirty
			public boolean isDirty() {
				return dirty;
			}

			@IsValid
			public boolean isValid() {
				// The name must be non-empty and the port must be 1 to 5 digits, so "9200" passes
				// while "" and "123456" fail.
				return !name.getValue().isEmpty() && port.getValue().matches("\\d{1,5}");
			}

			@IsNew
			public boolean isNew() {
				return isNew;
			}

			@IsPositioned
			public boolean isPositioned() {
				// Positioned is simply the opposite of new: any loaded row counts as positioned.
				return !isNew;
			}

			public void receiveEvent(EventDispatcherEvent event) {
				// Only ACTION events on the dialog's own topic are handled. Everything else on
				// this dispatcher, such as the tables' SELECT events, returns here.
				if (event.getCommand() != EventDispatcherEvent.EventDispatcherCommand.ACTION
						|| !"configurationDialog".equals(event.getTopic())) {
					return;
				}
				RksvConfigurationDto dto = (RksvConfigurationDto) viewContext.getBean("main");
				// The button id in the event data is cast to DialogActionEnum. Constants with no
				// case fall to the empty default.
				switch ((DialogActionEnum) event.getData().get(EventDispatcherEvent.EventDispatcherDataTag.BUTTON_ID)) {
				case DIALOG_ACTION_NEW:
					load(null);
					break;
				case DIALOG_ACTION_SAVE:
					// The form values are copied into the bean, with the host fixed to localhost,
					// before update. The post-save library then runs with this context, and the
					// row is reloaded by id so the form shows what was stored.
					dto.setName(name.getValue());
					dto.setWebserviceHost("localhost");
					dto.setWebservicePort(Integer.parseInt(port.getValue()));
					DtoServiceAccess.getService(RksvConfigurationDto.class).update(dto);
					RksvConfigurationDialog.configurationDialogPostSave(null, context);
					load(dto.getId());
					break;
				case DIALOG_ACTION_DELETE:
					// Deletion goes through JPA on the entity, not through the DTO service. If
					// find returns null, remove throws, and finally rolls back the open
					// transaction before the exception leaves receiveEvent.
					EntityManager em = emf.createEntityManager();
					try {
						em.getTransaction().begin();
						em.remove(em.find(RksvConfiguration.class, dto.getId()));
						em.getTransaction().commit();
					} finally {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
						em.close();
					}
					load(null);
					break;
				case DIALOG_ACTION_CANCEL:
					// Cancel discards edits by reloading the stored row, or by starting a fresh
					// DTO when the current one was never stored.
					load(isNew ? null : dto.getId());
					break;
				default:
				}
			}
		}
	}
}
