/*
 * Sets up one shared test host on first use: an H2 in-memory database behind the "rksv"
 * persistence unit, and one persistence service bound into the client, the datamarts and the DTO
 * services. It also seeds a few protocol rows, one turnover and one configuration. Tests call
 * partContext to get a fresh e4 part context with the services that parts inject, and find to
 * locate Vaadin components in what a part built. The seed runs only once, so rows that a test adds
 * stay visible to later tests.
 */
package net.pelnono.pos.rksv.ui;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.VerticalLayout;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.model.dtos.service.RksvConfigurationDtoService;
import net.pelnono.pos.rksv.model.dtos.service.RksvExportsDtoService;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;
import net.pelnono.pos.rksv.model.entities.RksvProto;
import net.pelnono.pos.rksv.model.entities.RksvTurnovers;
import net.pelnono.pos.stubs.e4.ToolBarPresentationEngine;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommandsFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MAdvancedFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.osbp.blob.service.BlobService;
import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.dto.lib.impl.DtoServiceAccess;
import org.eclipse.osbp.runtime.common.event.EventDispatcher;
import org.eclipse.osbp.runtime.common.event.IEventDispatcher;
import org.eclipse.osbp.ui.api.customfields.IBlobService;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;
import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.eclipse.osbp.user.User;
import org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder;

/** The host's part for the tests: the "rksv" unit on H2 in memory with a few rows, and e4 contexts. */
final class UiHost {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * JPA and plain JDBC connections see the same data.
	 */
	static final String URL = "jdbc:h2:mem:rksvui;DB_CLOSE_DELAY=-1;MODE=LEGACY";
	/**
	 * The JDBC URL property overrides the unit's own URL so that the unit points at this database.
	 */
	static final EntityManagerFactory EMF = Persistence.createEntityManagerFactory("rksv",
			Map.of("javax.persistence.jdbc.url", URL));
	/**
	 * Allows every group, action and class.
	 */
	static final IUserAccessService GRANT_ALL = (group, action, className) -> true;
	static final RksvConfiguration CONFIGURATION;

	static {
		// This is set before any BlobService is made, so blobs are written to a folder under the
		// temp directory.
		System.setProperty("osbp.blob.dir", System.getProperty("java.io.tmpdir") + "/rksv-ui-test-blobs");
		IPersistenceService persistence = new IPersistenceService() {
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return EMF;
			}

			public Connection getPersistenceUnitConnection(String unit) throws SQLException {
				// Each call opens a new connection to the same named in-memory database, and the
				// caller is left to close it.
				return DriverManager.getConnection(URL, "sa", "");
			}
		};
		// The same service goes to the RKSV client, the datamarts and both DTO services, so all of
		// them use EMF.
		new RKSVClient().bindPersistenceMethod(persistence);
		DatamartsServiceBinder.bindPersistenceService(persistence);
		DatamartsServiceBinder.bindUserAccessService(GRANT_ALL);
		RksvConfigurationDtoService configurations = new RksvConfigurationDtoService();
		RksvExportsDtoService exports = new RksvExportsDtoService();
		configurations.bindPersistenceService(persistence);
		exports.bindPersistenceService(persistence);
		DtoServiceAccess.registerService(configurations);
		DtoServiceAccess.registerService(exports);

		// Seed data: three receipts (two for register A and one for B), one turnover for A, and
		// the configuration that tests reload by its id.
		EntityManager em = EMF.createEntityManager();
		em.getTransaction().begin();
		em.persist(proto("ID-A", "A", "1", "2026-01-10", "codeA1"));
		em.persist(proto("ID-B", "B", "1", "2026-02-10", "codeB1"));
		em.persist(proto("ID-A", "A", "2", "2026-03-10", "codeA2"));
		RksvTurnovers turnovers = new RksvTurnovers();
		turnovers.setCashRegisterId("ID-A");
		turnovers.setTurnoverCounter(4200);
		em.persist(turnovers);
		CONFIGURATION = new RksvConfiguration();
		CONFIGURATION.setName("till");
		CONFIGURATION.setWebserviceHost("localhost");
		em.persist(CONFIGURATION);
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * Builds an unsaved receipt; the type and the turnover sum are the same for every seed row.
	 */
	private static RksvProto proto(String id, String number, String receipt, String day, String code) {
		RksvProto proto = new RksvProto();
		proto.setCashRegisterId(id);
		proto.setCashRegisterNumber(number);
		proto.setReceiptNumber(receipt);
		proto.setReceiptType("STANDARD");
		// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss, so day must be yyyy-mm-dd; the receipt is
		// stamped at noon on that day.
		proto.setReceiptGenerationTime(java.sql.Timestamp.valueOf(day + " 12:00:00"));
		proto.setRksvCode(code);
		proto.setTurnoverSum(100);
		return proto;
	}

	static Date day(String day) {
		// java.sql.Date.valueOf accepts only yyyy-mm-dd and throws IllegalArgumentException for
		// any other form.
		return java.sql.Date.valueOf(day);
	}

	/** A part's context in a perspective of an application, with the host's services. */
	static IEclipseContext partContext() {
		MApplication application = MApplicationFactory.INSTANCE.createApplication();
		application.getBindingTables().add(MCommandsFactory.INSTANCE.createBindingTable());
		MPerspective perspective = MAdvancedFactory.INSTANCE.createPerspective();
		MPart part = MBasicFactory.INSTANCE.createPart();
		perspective.getChildren().add(part);
		IEclipseContext context = EclipseContextFactory.create("part");
		// The part takes this context as its own, and each call makes a new one, so components and
		// state do not carry over between tests.
		part.setContext(context);
		context.set(MApplication.class, application);
		context.set(MPerspective.class, perspective);
		context.set(MPart.class, part);
		context.set(IUser.class, new User("Administrator"));
		context.set(IEventDispatcher.class, new EventDispatcher());
		// Metadata lookups return the key unchanged, so captions show the raw keys.
		context.set(IDSLMetadataService.class, (languageTag, key) -> key);
		context.set(IBlobService.class, new BlobService());
		// An anonymous implementation with no overrides, so only its default methods apply.
		context.set(IThemeResourceService.class, new IThemeResourceService() {
		});
		context.set(IUserAccessService.class, GRANT_ALL);
		// The stub engine recomputes tool item state when a test calls updateEnablement.
		context.set(IPresentationEngine.class, new ToolBarPresentationEngine());
		// Parts add their components to this layout, and find searches from it.
		context.set(VerticalLayout.class, new VerticalLayout());
		return context;
	}

	/**
	 * Depth-first and pre-order: the root itself is checked first, then the children in iteration
	 * order; the first match is returned, and the result is empty if nothing matches.
	 */
	static <T> Optional<T> find(Component root, Class<T> type) {
		if (type.isInstance(root)) {
			return Optional.of(type.cast(root));
		}
		if (root instanceof HasComponents) {
			for (Component child : (HasComponents) root) {
				Optional<T> found = find(child, type);
				if (found.isPresent()) {
					return found;
				}
			}
		}
		return Optional.empty();
	}

	private UiHost() {
	}
}
