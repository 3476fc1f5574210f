package net.pelnono.pos.rksv.ui.actions;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MBindingTable;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.commands.MKeyBinding;
import org.eclipse.e4.ui.model.application.commands.impl.CommandsFactoryImpl;
import org.eclipse.osbp.ui.api.contextfunction.ICommandsProvider;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

@SuppressWarnings("restriction")
@Component(service = ICommandsProvider.class)
public class CommandsProvider implements ICommandsProvider {
	
	
	public void init(MApplication application) {
		if (!application.getBindingTables().isEmpty()) {
			MBindingTable bindingTable = application.getBindingTables().get(0);
			/*
			 * Start Auto Creation snippet section, do not edit or delete following comment
			 * line
			 */
						
			
			MCommand command = CommandsFactoryImpl.eINSTANCE.createCommand();
			command.setElementId("net.pelnono.pos.rksv.ui.actions.rksvNewItem");
			command.setCommandName("rksvNewItem");
			application.getCommands().add(command);
			MHandler commandHandler = CommandsFactoryImpl.eINSTANCE.createHandler();
			commandHandler.setElementId("net.pelnono.pos.rksv.ui.actions.rksvNewItemHandler");
			commandHandler.setCommand(command);
			commandHandler.setContributionURI("bundleclass://"
					+ FrameworkUtil.getBundle(RksvNewItemAction.class).getSymbolicName() 
					+ "/net.pelnono.pos.rksv.ui.actions.RksvNewItemAction");
			application.getHandlers().add(commandHandler);		
			
			
			command = CommandsFactoryImpl.eINSTANCE.createCommand();
			command.setElementId("net.pelnono.pos.rksv.ui.actions.rksvSaveItem");
			command.setCommandName("rksvSaveItem");
			application.getCommands().add(command);
			commandHandler = CommandsFactoryImpl.eINSTANCE.createHandler();
			commandHandler.setElementId("net.pelnono.pos.rksv.ui.actions.rksvSaveItemHandler");
			commandHandler.setCommand(command);
			commandHandler.setContributionURI("bundleclass://"
					+ FrameworkUtil.getBundle(RksvSaveItemAction.class).getSymbolicName() 
					+ "/net.pelnono.pos.rksv.ui.actions.RksvSaveItemAction");
			application.getHandlers().add(commandHandler);		

			MKeyBinding keyBinding = CommandsFactoryImpl.eINSTANCE.createKeyBinding();
			keyBinding.setElementId("net.pelnono.pos.rksv.ui.actions.rksvSaveItemKeybinding");
			keyBinding.setKeySequence("CTRL+ALT+S");
			keyBinding.setCommand(command);
			bindingTable.getBindings().add(keyBinding);		
			
			
			command = CommandsFactoryImpl.eINSTANCE.createCommand();
			command.setElementId("net.pelnono.pos.rksv.ui.actions.rksvDeleteItem");
			command.setCommandName("rksvDeleteItem");
			application.getCommands().add(command);
			commandHandler = CommandsFactoryImpl.eINSTANCE.createHandler();
			commandHandler.setElementId("net.pelnono.pos.rksv.ui.actions.rksvDeleteItemHandler");
			commandHandler.setCommand(command);
			commandHandler.setContributionURI("bundleclass://"
					+ FrameworkUtil.getBundle(RksvDeleteItemAction.class).getSymbolicName() 
					+ "/net.pelnono.pos.rksv.ui.actions.RksvDeleteItemAction");
			application.getHandlers().add(commandHandler);		
			
			
			command = CommandsFactoryImpl.eINSTANCE.createCommand();
			command.setElementId("net.pelnono.pos.rksv.ui.actions.rksvCancelItem");
			command.setCommandName("rksvCancelItem");
			application.getCommands().add(command);
			commandHandler = CommandsFactoryImpl.eINSTANCE.createHandler();
			commandHandler.setElementId("net.pelnono.pos.rksv.ui.actions.rksvCancelItemHandler");
			commandHandler.setCommand(command);
			commandHandler.setContributionURI("bundleclass://"
					+ FrameworkUtil.getBundle(RksvCancelItemAction.class).getSymbolicName() 
					+ "/net.pelnono.pos.rksv.ui.actions.RksvCancelItemAction");
			application.getHandlers().add(commandHandler);		
						
			
			command = CommandsFactoryImpl.eINSTANCE.createCommand();
			command.setElementId("net.pelnono.pos.rksv.ui.actions.generateEncryptionKey");
			command.setCommandName("generateEncryptionKey");
			application.getCommands().add(command);
			commandHandler = CommandsFactoryImpl.eINSTANCE.createHandler();
			commandHandler.setElementId("net.pelnono.pos.rksv.ui.actions.generateEncryptionKeyHandler");
			commandHandler.setCommand(command);
			commandHandler.setContributionURI("bundleclass://"
					+ FrameworkUtil.getBundle(GenerateEncryptionKeyAction.class).getSymbolicName() 
					+ "/net.pelnono.pos.rksv.ui.actions.GenerateEncryptionKeyAction");
			application.getHandlers().add(commandHandler);		
			
			
			command = CommandsFactoryImpl.eINSTANCE.createCommand();
			command.setElementId("net.pelnono.pos.rksv.ui.actions.rksvExportSelection");
			command.setCommandName("rksvExportSelection");
			application.getCommands().add(command);
			commandHandler = CommandsFactoryImpl.eINSTANCE.createHandler();
			commandHandler.setElementId("net.pelnono.pos.rksv.ui.actions.rksvExportSelectionHandler");
			commandHandler.setCommand(command);
			commandHandler.setContributionURI("bundleclass://"
					+ FrameworkUtil.getBundle(RksvExportSelectionAction.class).getSymbolicName() 
					+ "/net.pelnono.pos.rksv.ui.actions.RksvExportSelectionAction");
			application.getHandlers().add(commandHandler);		
			
			/*
			 * End Auto Creation snippet section, do not edit or delete preceding comment
			 * line
			 */
		}
	}
}
