/*
 * Builds the main window's menu bar, toolbar, status bar and a card-layout panel that holds every
 * application screen, then routes menu and toolbar commands to whichever screen is showing.
 * Screens are registered by name in a table of ApplicationScreen records, each carrying the screen
 * component, a title, a help page and the actions to enable while it is visible. navigateTo clears
 * the outgoing screen (optionally asking to save), shows the new card, enables only that screen's
 * actions and calls its init. Most commands reach the visible screen by reflection, looking up a
 * public method by a fixed name and doing nothing when the screen lacks it; save and delete then
 * commit or roll back the shared database connection held in Params. The constructor's order
 * matters: actions must exist before screens capture them, and screens must be registered before
 * menus read their help pages and before the card panel is filled.
 */
package com.welrira.truempg;

import com.welrira.textfields.TextField;
import com.welrira.utils.ClearAllAction;
import com.welrira.utils.CopyAction;
import com.welrira.utils.CutAction;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.PasteAction;
import com.welrira.utils.SaveOutput;
import com.welrira.utils.SelectAllAction;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * Holds the navigation state and the window furniture that the frame collects through the getters
 * near the end; the action fields are public so screens and other classes can reach the same
 * action objects the menus and toolbar share.
 */
public class Navigation
{
	//Application screens
	private JPanel navigationPanel = new JPanel();
	/**
	 * Null until the constructor calls createMenuBar, so getMenuBar returns null if used earlier.
	 */
	private JMenuBar menuBar = null;
	/**
	 * Built by createToolBar; its buttons share the action objects, so their enabled state follows
	 * setEnabledActions.
	 */
	private JToolBar toolBar = null;
	/**
	 * Built by createStatusBar from the four status text fields declared below.
	 */
	private JToolBar statusBar = null;
	/**
	 * Cards are added and shown by the same string keys used in applicationScreens, so showScreen
	 * can only display a screen whose key matches the name it was added under in
	 * createNavigationPanel.
	 */
	private CardLayout navigationLayout = new CardLayout();
	/**
	 * The visible screen's object and the target of every reflective call; it stays null until the
	 * first showScreen, which is why the dispatch methods test it for null before looking up a
	 * method.
	 */
	private Object currentScreen;
	/**
	 * The ApplicationScreen record of the visible screen, set in showScreen alongside
	 * currentScreen.
	 */
	private ApplicationScreen currentApplicationScreen;
	/**
	 * Key of the visible screen; screenHelpAction and refreshEnabledActions read it at call time,
	 * and showScreen pushes its old value onto screenStack before overwriting it.
	 */
	private String thisScreen;
	//Keeps track of the last ApplicationScreen
	private Vector<String> screenStack = new Vector<String>();
	/**
	 * Maps each screen key to its ApplicationScreen; filled once by applicationScreens and read by
	 * navigation, help lookup and action enabling.
	 */
	private Hashtable<String,ApplicationScreen> applicationScreens = new Hashtable<String,ApplicationScreen>();
	//Toolbar buttons
	public AbstractAction closeAction, clearAction, clearFilterAction, findAction, saveAction, 
						  printAction, printPreviewAction, addAction, deleteAction, helpContentsAction, 
						  screenHelpAction, exportToExcelAction, chartAction, emailAction;
	//Edit menu actions
	public ClearAllAction clearAllAction; public SelectAllAction selectAllAction; 
	public CutAction cutAction; public CopyAction copyAction; public PasteAction pasteAction;
	//Status bar textfields
	public TextField statusMessage = new TextField();
	public TextField userId = new TextField();
	public TextField userType = new TextField();
	public TextField environment = new TextField();
	//Used for enable\disable option selection in the security menu
	public JCheckBoxMenuItem securityEnabledMenuOption = new JCheckBoxMenuItem("Enable security",false);
	//Used for building menu accelerators screen
	public Vector<Object> configurableAcceleratorMenuItems = null;
	//Used for building menu access screen
	public Vector<Vector> configurableAccessMenuItems = null;
	//Used for searching for menu item help topics
	public Vector<MenuItemHelpTopic> menuItemHelpTopics = null;

	public Navigation()
	{
		//Load icons
		Images.loadImages();
		// Must run before applicationScreens, because each screen record stores references to
		// these action fields; done the other way round the stored arrays would contain nulls.
		createActions();
		//Create screens
		applicationScreens();
		// Menu building calls getScreenHelpURL, which looks screens up in applicationScreens, so
		// the screens have to be registered first.
		createMenuBar();
		createToolBar();
		createStatusBar();
		// The card panel is filled only after every screen is registered; a screen put into the
		// table later would never become a card.
		createNavigationPanel();
		// First navigation: currentScreen is still null, so the clear step returns at once without
		// a save prompt, and addToStack is false so screenStack stays empty.
		navigateTo("Title",false);
	}
	
	//Add the screens to the navigation panel
	private void createNavigationPanel()
	{
		// The CardLayout must be installed before the cards are added, since add(component, name)
		// hands the name to the layout as the card key.
		navigationPanel.setLayout(navigationLayout);
		ApplicationScreen screen;
		Component screenObject;
		// Keys come out of the Hashtable in no fixed order, which does not matter because cards
		// are always shown by name, never by position.
		for ( Enumeration screens = applicationScreens.keys(); screens.hasMoreElements(); ) {
			String screenName = ( String )screens.nextElement();
			screen = (ApplicationScreen)applicationScreens.get(screenName);
			// Each registered screen object must be an AWT Component, or this cast fails while the
			// window is being built.
			screenObject = (Component)screen.getScreenObject();
			navigationPanel.add(screenObject,screenName);
		}
	}
	
	//Create the title screen panel
	private JPanel setupTitleScreen()
	{
		// A panel holding only the title image: left-aligned flow with zero gaps places the image
		// at the top-left corner on a white background.
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		titlePanel.setBackground(Color.white);
		titlePanel.add(new JLabel(Images.titleIcon));
		return titlePanel;
	}
	
	/**
	 * Registers every screen under the key used by navigation, menus and help; the key can differ
	 * from the title shown in the frame, as with key "User Details" titled "System Users" and key
	 * "Parameter Details" titled "System Parameters".
	 */
	private void applicationScreens()
	{
		//Title screen
		JPanel titlePanel = setupTitleScreen();
		// An empty action array means that, on the title screen, setEnabledActions leaves only the
		// help contents action enabled; the help URL is null here.
		ApplicationScreen titleScreen = new ApplicationScreen(titlePanel,"TrueMPG",null,
															  new AbstractAction[] {});
		applicationScreens.put("Title",titleScreen);
		//Menu accelerators
		ApplicationScreen menuAcceleratorsScreen = new ApplicationScreen(new MenuAccelerators(),"Menu Accelerators",
																		 "MenuAccelerators.html",
																		 new AbstractAction[] {closeAction,
																							   saveAction,
																							   screenHelpAction});
		// Each action array lists exactly what setEnabledActions switches on for that screen; this
		// one allows close, save and screen help but no record add or delete.
		applicationScreens.put("Menu Accelerators",menuAcceleratorsScreen);
		//User types 
		ApplicationScreen userTypeScreen = new ApplicationScreen(new UserType(),"User Types","UserType.html",
																 new AbstractAction[] {closeAction,
																					   clearAction,
																					   findAction,
																					   saveAction,
																					   addAction,
																					   deleteAction,
																					   screenHelpAction});
		applicationScreens.put("User Types",userTypeScreen);
		//User details
		ApplicationScreen userDetailsScreen = new ApplicationScreen(new UserDetails(),"System Users","UserDetails.html",
																	new AbstractAction[] {closeAction,
																						  clearAction,
																						  clearFilterAction,
																				  		  findAction,
																				  		  saveAction,
																				  		  addAction,
																						  deleteAction,
																						  screenHelpAction});
		applicationScreens.put("User Details",userDetailsScreen);
		//Menu access
		ApplicationScreen menuAccessScreen = new ApplicationScreen(new MenuAccess(),"Menu Access","MenuAccess.html",
																   new AbstractAction[] {closeAction,
																						 clearAction,
																						 findAction,
																						 saveAction,
																						 addAction,
																    					 deleteAction,
																    					 screenHelpAction});
		applicationScreens.put("Menu Access",menuAccessScreen);
		//Logged on users
		ApplicationScreen loggedOnUsersScreen = new ApplicationScreen(new LoggedOnUsers(),"Logged On Users",
																	  "LoggedOnUsers.html",
																	  new AbstractAction[] {closeAction,
																			  				clearAction,
																			  				findAction,
																			  				deleteAction,
																							screenHelpAction});
		// This screen offers delete but no save or add, so only delete and the clear and find
		// actions change its data from the toolbar.
		applicationScreens.put("Logged On Users",loggedOnUsersScreen);
		//Parameter details
		ApplicationScreen parameterDetailsScreen = new ApplicationScreen(new ParameterDetails(),"System Parameters",
																		 "SystemParameters.html",
																		 new AbstractAction[] {closeAction,
																			 				   saveAction,
																		 					   screenHelpAction});
		// Only close, save and help are enabled, so the screen's add, delete and find methods are
		// never reached from the toolbar or menu.
		applicationScreens.put("Parameter Details",parameterDetailsScreen);
		//Vehicle makes
		ApplicationScreen vehicleMakesScreen = new ApplicationScreen(new VehicleMake(),"Vehicle Makes",
																	 "VehicleMakes.html",
																	 new AbstractAction[] {closeAction,saveAction,
																		 				   addAction,deleteAction,
																		 				   screenHelpAction});
		applicationScreens.put("Vehicle Makes",vehicleMakesScreen);
		//Vehicle models
		ApplicationScreen vehicleModelsScreen = new ApplicationScreen(new VehicleModel(),"Vehicle Models",
																	  "VehicleModels.html",
																	  new AbstractAction[] {closeAction,
																			  				saveAction,
																			  				clearFilterAction,
																	 					    findAction,addAction,
																	 					    deleteAction,
																							screenHelpAction});
		applicationScreens.put("Vehicle Models",vehicleModelsScreen);
		//Vehicle derivatives
		ApplicationScreen vehicleDerivativesScreen = new ApplicationScreen(new VehicleDerivative(),
																		   "Vehicle Derivatives",
																		   "VehicleDerivatives.html",
																		   new AbstractAction[] {closeAction,
																				   				 saveAction,
																				   				 clearFilterAction,
																				   				 findAction,
																				   				 addAction,
																				   				 deleteAction,
																				   				 screenHelpAction});
		applicationScreens.put("Vehicle Derivatives",vehicleDerivativesScreen);
		//Fuel types
		ApplicationScreen fuelTypesScreen = new ApplicationScreen(new FuelType(),"Fuel Types","FuelTypes.html",
				   												  new AbstractAction[] {closeAction,saveAction,
																					    addAction,deleteAction,
																					    screenHelpAction});
		applicationScreens.put("Fuel Types",fuelTypesScreen);
		//Body styles
		ApplicationScreen bodyStylesScreen = new ApplicationScreen(new BodyStyle(),"Body Styles","BodyStyles.html",
				   												   new AbstractAction[] {closeAction,saveAction,
																					     addAction,deleteAction,
																					     screenHelpAction});
		applicationScreens.put("Body Styles",bodyStylesScreen);
		//Transmissions
		ApplicationScreen transmissionsScreen = new ApplicationScreen(new Transmission(),"Transmissions",
																	  "Transmissions.html",
				   													  new AbstractAction[] {closeAction,saveAction,
																							addAction,deleteAction,
																							screenHelpAction});
		applicationScreens.put("Transmissions",transmissionsScreen);
		//Tyre makes
		ApplicationScreen tyreMakesScreen = new ApplicationScreen(new TyreMake(),"Tyre Makes",
																  "TyreMakes.html",
				   												  new AbstractAction[] {closeAction,saveAction,
																					    addAction,deleteAction,
																					    screenHelpAction});
		applicationScreens.put("Tyre Makes",tyreMakesScreen);
		//Tyre models
		ApplicationScreen tyreModelsScreen = new ApplicationScreen(new TyreModel(),"Tyre Models",
																   "TyreModels.html",
																   new AbstractAction[] {closeAction,
																		   				 saveAction,
																		   				 clearFilterAction,
																		   				 findAction,
																		   				 addAction,deleteAction,
																		   				 screenHelpAction});
		applicationScreens.put("Tyre Models",tyreModelsScreen);
		//Test sessions
		ApplicationScreen testSessionsScreen = new ApplicationScreen(new TestSessions(),"Test Sessions",
				 													 "TestSessions.html",
				 													 new AbstractAction[] {closeAction,
				 															 			   clearAction,
				 															 			   clearFilterAction,
				 															 			   findAction,
				 															 			   addAction,deleteAction,
				 															 			   screenHelpAction});
		applicationScreens.put("Test Sessions",testSessionsScreen);
	}
	
	/**
	 * Each anonymous action only forwards to an action method of this class; the name and icon
	 * given here become the menu text and toolbar icon wherever the action is added.
	 */
	private void createActions()
	{
		//File menu
		closeAction = new AbstractAction("Close",Images.closeIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionClose();
			}
		};
		clearAction = new AbstractAction("Clear",Images.clearIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				// Passing true makes the user-driven clear ask about unsaved changes, unlike the
				// internal clear in navigateTo, which can skip the prompt.
				actionClear(true);
			}
		};
		clearFilterAction = new AbstractAction("Clear filter",Images.clearFilterIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionClearFilter();
			}
		};
		findAction = new AbstractAction("Find",Images.findIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionFind();
			}
		};
		saveAction = new AbstractAction("Save",Images.saveIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionSave();
			}
		};
		printAction = new AbstractAction("Print",Images.printIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionPrint();
			}
		};
		printPreviewAction = new AbstractAction("Print preview",Images.previewIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionPrintPreview();
			}
		};
		//Edit menu
		addAction = new AbstractAction("Add record",Images.addIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionAdd();
			}
		};
		deleteAction = new AbstractAction("Delete record",Images.deleteIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionDelete();
			}
		};
		//Help menu
		helpContentsAction = new AbstractAction("Help topics",Images.helpContentsIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionHelp("Contents");
			}
		};
		screenHelpAction = new AbstractAction("Help using this screen",Images.screenHelpIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				// Reads thisScreen when the action fires, not when it is created, so help always
				// follows the screen currently shown.
				actionHelp(thisScreen);
			}
		};
		//Other screen actions
		exportToExcelAction = new AbstractAction("Export to Excel",Images.excelIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionExportToExcel();
			}
		};
		chartAction = new AbstractAction("Chart",Images.chartIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionChart();
			}
		};
		emailAction = new AbstractAction("Email",Images.emailIcon)
		{
			public void actionPerformed( ActionEvent e )
			{
				actionEmail();
			}
		};
		//Edit menu actions
		cutAction = new CutAction(Images.cutIcon);
		copyAction = new CopyAction(Images.copyIcon);
		pasteAction = new PasteAction(Images.pasteIcon);
		clearAllAction = new ClearAllAction();
		selectAllAction = new SelectAllAction();
	}
	
	//Creates the menu bar on entry to the application
	public void createMenuBar()
	{
		// Unused local; each create method keeps its own menuItem variable.
		JMenuItem menuItem = null;
		//Used to dynamically define the menu item accelerators defined by the user
		configurableAcceleratorMenuItems = new Vector<Object>();
		// Run before any menu item is built, since the menu builders below call
		// setMenuItemAccelerator and setMenuItemAccess as they go.
		Params.setupMenuItemAccelerators();
		//Used to dynamically define menu item access
		configurableAccessMenuItems = new Vector<Vector>();
		Params.setupMenuItemAccess();
		//Used to define all the menu item help topics
		menuItemHelpTopics = new Vector<MenuItemHelpTopic>();
		menuBar = new JMenuBar();
		JMenu fileMenu = createFileMenu();
		JMenu editMenu = createEditMenu();
		JMenu viewMenu = createViewMenu();
		JMenu setupMenu = createSetupMenu();
		JMenu testSessionsMenu = createTestSessionsMenu();
		JMenu helpMenu = createHelpMenu();
		//Match the menu colours to the panel background
		if ( Params.opSystem == 5 && Params.applicationLF == 1 ) {
			Color menuColour = new JPanel().getBackground();
			menuBar.setBackground(menuColour);
			fileMenu.setBackground(menuColour);
			editMenu.setBackground(menuColour);
			viewMenu.setBackground(menuColour);
			setupMenu.setBackground(menuColour);
			testSessionsMenu.setBackground(menuColour);
			helpMenu.setBackground(menuColour);
		}
		// Menus appear left to right in the order they are added here.
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(setupMenu);
		menuBar.add(testSessionsMenu);
		menuBar.add(helpMenu);
		
	}
	
	private JMenu createFileMenu()
	{
		JMenuItem menuItem = null;
		// Items backed by actions get fixed accelerators here and are not registered in the
		// configurable lists, so users cannot remap or restrict them.
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		menuItem = fileMenu.add(clearAction);
		menuItem.setMnemonic('L');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,InputEvent.CTRL_MASK));
		menuItem = fileMenu.add(clearFilterAction);
		menuItem.setMnemonic('T');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,InputEvent.CTRL_MASK));
		menuItem = fileMenu.add(findAction);
		menuItem.setMnemonic('F');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,InputEvent.CTRL_MASK));
		menuItem = fileMenu.add(closeAction);
		menuItem.setMnemonic('C');
		// Close is bound to Shift+Escape rather than plain Escape.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,InputEvent.SHIFT_MASK));
		fileMenu.add(new JSeparator());
		menuItem = fileMenu.add(saveAction);
		menuItem.setMnemonic('S');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,InputEvent.CTRL_MASK));
		menuItem = fileMenu.add(printAction);
		menuItem.setMnemonic('P');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,InputEvent.CTRL_MASK)); 
		menuItem = fileMenu.add(printPreviewAction);
		menuItem.setMnemonic('W');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,InputEvent.CTRL_MASK));
		fileMenu.add(new JSeparator());
		// Passing "File" as the parent makes the database items' paths read
		// "File|Database|<item>", for example "File|Database|Export database".
		menuItem = fileMenu.add(createDatabaseMenu(fileMenu.getText()));
		menuItem.setIcon(Images.databaseIcon);
		fileMenu.add(new JSeparator());
		// Exit is a plain text item with no shared action, so setEnabledActions never disables it;
		// its listener runs AppExit.
		menuItem = fileMenu.add("Exit");
		menuItem.setMnemonic('X');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,InputEvent.ALT_MASK));
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					AppExit();
				}
			}
		);
		return fileMenu;
	}
	
	/**
	 * Each item is registered in all three configurable lists under the given parent before its
	 * listener is attached, so access rules can disable it and users can assign it an accelerator.
	 */
	private JMenu createDatabaseMenu(String parentMenu)
	{
		JMenuItem menuItem = null;
		JMenu databaseMenu = new JMenu("Database");
		databaseMenu.setMnemonic('D');
		menuItem = databaseMenu.add("Export database");
		menuItem.setMnemonic('E');
		// Any user-defined accelerator is applied here; when none matches, the item simply has no
		// accelerator.
		setMenuItemAccelerator(menuItem,databaseMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,databaseMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp("ExportDatabase.html",
						databaseMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					// Each item constructs a new dialog on every click; nothing here keeps a
					// reference to it.
					new ExportDatabaseDialog();
				}
			}
		);
		menuItem = databaseMenu.add("Import database");
		menuItem.setMnemonic('I');
		setMenuItemAccelerator(menuItem,databaseMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,databaseMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp("ImportDatabase.html",
				databaseMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					new ImportDatabaseDialog();
				}
			}
		);
		databaseMenu.add(new JSeparator());
		// A separator keeps the clear-down item apart from import and export.
		menuItem = databaseMenu.add("Clear down database");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem,databaseMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,databaseMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp("DeleteDatabase.html",databaseMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					new DeleteDatabaseDialog();
				}
			}
		);
		return databaseMenu;
	}
	
	/**
	 * Record and clipboard items come first, then the screen-opening items that are registered in
	 * the configurable lists.
	 */
	private JMenu createEditMenu()
	{
		JMenuItem menuItem = null;
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic('E');
		menuItem = editMenu.add(addAction);
		menuItem.setMnemonic('D');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,InputEvent.CTRL_MASK));
		menuItem = editMenu.add(deleteAction);
		menuItem.setMnemonic('E');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_MASK));
		editMenu.add(new JSeparator());
		// Neither this item nor the select, cut, copy and paste items get an accelerator here.
		menuItem = editMenu.add(clearAllAction);
		menuItem.setMnemonic('L');
		menuItem = editMenu.add(selectAllAction);
		menuItem.setMnemonic('A');
		editMenu.add(new JSeparator());
		menuItem = editMenu.add(cutAction);
		menuItem.setMnemonic('T');
		menuItem = editMenu.add(copyAction);
		menuItem.setMnemonic('C');
		menuItem = editMenu.add(pasteAction);
		menuItem.setMnemonic('P');
		editMenu.add(new JSeparator());
		menuItem = editMenu.add("Menu shortcuts");
		menuItem.setMnemonic('M');
		// Registered for accelerators and help but not for access, so "Menu shortcuts" stays
		// enabled for every user; parent null gives the path "Edit|Menu shortcuts".
		setMenuItemAccelerator(menuItem,editMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Menu Accelerators"),editMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Menu Accelerators",true);
				}
			}
		);
		// The password item exists only if, at the moment the menu is built, security is on and
		// the user is not SYSTEM; changing security later does not add or remove it from this
		// menu.
		if ( Params.securityEnabled ) {
			if ( !Params.userID.equals("SYSTEM") ) {
				menuItem = editMenu.add("Change password");
				menuItem.setMnemonic('P');
				// No setMenuItemAccess call, so the password item is never disabled by access
				// rules.
				setMenuItemAccelerator(menuItem,editMenu.getText(),menuItem.getText(),null);
				setMenuItemHelp("ChangePassword.html",editMenu.getText(),menuItem.getText(),null);
				menuItem.addActionListener
				(
					new java.awt.event.ActionListener() 
					{
						public void actionPerformed(java.awt.event.ActionEvent ae) 
						{
							changePassword();
						}
					}
				);
			}
		}
		
		
		return editMenu;
	}
	
	private JMenu createViewMenu()
	{
		JMenuItem menuItem = null;
		JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic('V');
		// Refresh only repaints the frame; no screen method is called and nothing is re-read from
		// the database.
		menuItem = viewMenu.add("Refresh");
		menuItem.setMnemonic('F');
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					Params.frame.repaint();
				}
			}
		);
		return viewMenu;
	}

	private JMenu createSetupMenu()
	{
		JMenuItem menuItem = null;
		JMenu setupMenu = new JMenu("Setup");
		setupMenu.setMnemonic('S');
		// The security submenu goes first and receives "Setup" as its parent, giving paths such as
		// "Setup|Security|User types".
		menuItem = setupMenu.add(createSecurityMenu(setupMenu.getText()));
		setupMenu.add(new JSeparator());
		menuItem = setupMenu.add("System configuration");
		menuItem.setMnemonic('C');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		// The help entry for this item reuses the help page registered for the "Parameter Details"
		// screen that the item opens.
		setMenuItemHelp(getScreenHelpURL("Parameter Details"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					// addToStack true resets screenStack to just "Title", so closing this screen
					// returns to the title screen.
					navigateTo("Parameter Details",true);
				}
			}
		);
		menuItem = setupMenu.add("Parameters");
		menuItem.setMnemonic('P');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp("Parameters.html",setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					// This item creates a separate Parameters object rather than switching cards,
					// so the current screen and screenStack are left unchanged.
					new Parameters();
				}
			}
		);
		setupMenu.add(new JSeparator());
		menuItem = setupMenu.add("Vehicle makes");
		menuItem.setMnemonic('K');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Vehicle Makes"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Vehicle Makes",true);
				}
			}
		);
		menuItem = setupMenu.add("Vehicle models");
		menuItem.setMnemonic('O');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Vehicle Models"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Vehicle Models",true);
				}
			}
		);
		menuItem = setupMenu.add("Vehicle derivatives");
		menuItem.setMnemonic('D');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Vehicle Derivatives"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Vehicle Derivatives",true);
				}
			}
		);
		menuItem = setupMenu.add("Fuel types");
		menuItem.setMnemonic('F');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Fuel Types"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Fuel Types",true);
				}
			}
		);
		menuItem = setupMenu.add("Body styles");
		menuItem.setMnemonic('B');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Body Styles"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Body Styles",true);
				}
			}
		);
		menuItem = setupMenu.add("Transmissions");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Transmissions"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Transmissions",true);
				}
			}
		);
		menuItem = setupMenu.add("Tyre makes");
		menuItem.setMnemonic('Y');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Tyre Makes"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Tyre Makes",true);
				}
			}
		);
		menuItem = setupMenu.add("Tyre models");
		menuItem.setMnemonic('R');
		setMenuItemAccelerator(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,setupMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Tyre Models"),setupMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener 
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Tyre Models",true);
				}
			}
		);
		return setupMenu;
	}
	
	/**
	 * The checkbox and the four screen items are registered with parent "Setup" so their
	 * configurable paths include it.
	 */
	private JMenu createSecurityMenu(String parentMenu)
	{
		JMenuItem menuItem = null;
		JMenu securityMenu = new JMenu("Security");
		securityMenu.setMnemonic('S');
		// The checkbox state is copied from Params when the menu is built; after that, clicks
		// change it and the listener pushes the new state back to Params.
		securityEnabledMenuOption.setState(Params.securityEnabled);
		securityMenu.add(securityEnabledMenuOption);
		setMenuItemAccelerator(securityEnabledMenuOption,securityMenu.getText(),securityEnabledMenuOption.getText(),parentMenu);
		setMenuItemAccess(securityEnabledMenuOption,securityMenu.getText(),securityEnabledMenuOption.getText(),parentMenu);
		setMenuItemHelp("EnableSecurity.html",securityMenu.getText(),securityEnabledMenuOption.getText(),parentMenu);
		securityEnabledMenuOption.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					// The user-existence check runs only when the box is being ticked; unticking
					// goes straight to Params.setSecurityEnabled.
					if ( securityEnabledMenuOption.getState() ) {
						//Check that there is at least one user
						String users;
						ResultSet resultSet;
						boolean usersExist = false;
						// Selecting the constant 0 returns one row per user, so a single next()
						// answers whether tblUser has any rows without reading data.
						users = " select 0 from\t tblUser";
						try {
							resultSet = Params.db_statement.executeQuery(users);
							if ( resultSet.next() )
								usersExist = true;
							resultSet.close();
						} catch ( SQLException ex ) {
							// The database message, SQL state and vendor error code are shown
							// together, for example "... [42S02] Database error code:1146".
							JOptionPane.showMessageDialog(Params.frame,ex.getMessage() + 
							 							  " [" + ex.getSQLState() + "] Database error code:" + 
							 							  ex.getErrorCode(),"Error",JOptionPane.ERROR_MESSAGE);
							return;
						}
						if ( !usersExist ) {
							JOptionPane.showMessageDialog(Params.frame,"No users have been setup","Error",
							 							  JOptionPane.ERROR_MESSAGE);
							// With no users the tick is undone before returning, so the checkbox
							// goes back to matching Params and security stays off.
							securityEnabledMenuOption.setState(false);
							return;
						}
					}
					try {
						// Reached both when unticking and when ticking with users present; any
						// exception from Params is shown as a dialog.
						Params.setSecurityEnabled(securityEnabledMenuOption.getState());
					} catch ( Exception ex ) {
						JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",
						 							  JOptionPane.ERROR_MESSAGE);
					}
				}
			}							  	
		);
		menuItem = securityMenu.add("User types");
		menuItem.setMnemonic('T');
		setMenuItemAccelerator(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp(getScreenHelpURL("User Types"),securityMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("User Types",true);
				}
			}
		);
		menuItem = securityMenu.add("System users");
		menuItem.setMnemonic('U');
		setMenuItemAccelerator(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp(getScreenHelpURL("User Details"),securityMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("User Details",true);
				}
			}
		);
		menuItem = securityMenu.add("Menu access");
		menuItem.setMnemonic('A');
		setMenuItemAccelerator(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp(getScreenHelpURL("Menu Access"),securityMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Menu Access",true);
				}
			}
		);
		securityMenu.add(new JSeparator());
		// A separator sets the logged-on users view apart from the user and access setup items.
		menuItem = securityMenu.add("Logged on users");
		menuItem.setMnemonic('L');
		setMenuItemAccelerator(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemAccess(menuItem,securityMenu.getText(),menuItem.getText(),parentMenu);
		setMenuItemHelp(getScreenHelpURL("Logged On Users"),securityMenu.getText(),menuItem.getText(),parentMenu);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Logged On Users",true);
				}
			}
		);
		return securityMenu;
	}

	/**
	 * Only "Test sessions" switches cards; the export items each construct their own object on
	 * click and leave the current screen and stack alone.
	 */
	private JMenu createTestSessionsMenu()
	{
		JMenuItem menuItem = null;
		JMenu testSessionsMenu = new JMenu("Test Sessions");
		testSessionsMenu.setMnemonic('T');
		menuItem = testSessionsMenu.add("Test sessions");
		menuItem.setMnemonic('S');
		setMenuItemAccelerator(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp(getScreenHelpURL("Test Sessions"),testSessionsMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					navigateTo("Test Sessions",true);
				}
			}
		);
		testSessionsMenu.add(new JSeparator());
		menuItem = testSessionsMenu.add("Export data validation report");
		menuItem.setMnemonic('V');
		setMenuItemAccelerator(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp("ExportDataValidationReportToExcel.html",testSessionsMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					// Each export item creates a new object per click.
					new ExportDataValidationReportToExcel();
				}
			}
		);
		menuItem = testSessionsMenu.add("Export data approval report");
		menuItem.setMnemonic('A');
		setMenuItemAccelerator(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp("ExportDataApprovalReportToExcel.html",testSessionsMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					new ExportDataApprovalReportToExcel();
				}
			}
		);
		menuItem = testSessionsMenu.add("Export data");
		menuItem.setMnemonic('X');
		setMenuItemAccelerator(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp("ExportData.html",testSessionsMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					new ExportData();
				}
			}
		);
		menuItem = testSessionsMenu.add("Export test session details");
		menuItem.setMnemonic('D');
		setMenuItemAccelerator(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemAccess(menuItem,testSessionsMenu.getText(),menuItem.getText(),null);
		setMenuItemHelp("ExportTestSessionDetails.html",testSessionsMenu.getText(),menuItem.getText(),null);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					new ExportTestSessionDetailsToExcel();
				}
			}
		);
		return testSessionsMenu;
	}
	
	/**
	 * Help items use fixed accelerators: F1 for contents and Alt+F1 for help on the current
	 * screen; none are in the configurable lists.
	 */
	private JMenu createHelpMenu()
	{
		JMenuItem menuItem = null;
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');
		menuItem = helpMenu.add(helpContentsAction);
		menuItem.setMnemonic('T');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
		menuItem = helpMenu.add(screenHelpAction);
		menuItem.setMnemonic('S');
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,InputEvent.ALT_MASK));
		helpMenu.add(new JSeparator());
		menuItem = helpMenu.add("About TrueMPG...");
		menuItem.setMnemonic('A');
		menuItem.setIcon(Images.smallAboutIcon);
		menuItem.addActionListener
		(
			new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent ae) 
				{
					// The About window is given the main frame as its owner.
					new About(Params.frame);
				}
			}
		);
		return helpMenu;
	}
	
	//Creates a toolbar
	private void createToolBar()
	{
		// Every button is created from a shared action, so clearing its text leaves only the icon,
		// the fixed 22 by 22 size keeps the buttons square, and the tooltip restores the action's
		// label.
		JButton button = null;
		toolBar = new JToolBar();
		// Separators of different widths (5, 10, 20 and 50 pixels) group the buttons the same way
		// the menus group their items.
		toolBar.addSeparator(new Dimension(5,0));
		//File menu
		button = toolBar.add(clearAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Clear");
		button = toolBar.add(findAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Find");
		button = toolBar.add(closeAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Close");
		toolBar.addSeparator(new Dimension(10,0));
		button = toolBar.add(saveAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Save");
		button = toolBar.add(printAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Print");
		button = toolBar.add(printPreviewAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Print preview");	
		toolBar.addSeparator(new Dimension(10,0));
		//Edit menu
		button = toolBar.add(addAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Add record");
		button = toolBar.add(deleteAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Delete record");
		toolBar.addSeparator(new Dimension(10,0));
		button = toolBar.add(clearFilterAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Clear filter");
		toolBar.addSeparator(new Dimension(20,0));
		//Help menu
		button = toolBar.add(screenHelpAction);
		button.setText("");
		button.setPreferredSize(new Dimension(22,22));
		button.setMaximumSize(new Dimension(22,22));
		button.setToolTipText("Help using this screen");
		// The wide separator and a right-aligned flow panel push the logo away from the buttons
		// toward the toolbar's right side.
		toolBar.addSeparator(new Dimension(50,0));
		//Company logo
		JPanel logoPanel = new JPanel();
		logoPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,10,3));
		logoPanel.add(new JLabel(Images.companyLogoIcon));
		toolBar.add(logoPanel);
		toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
		// Raised bevel border and no floating, so the toolbar stays attached to the window.
		toolBar.setFloatable(false);
	}
	
	private void createStatusBar()
	{
		// A non-floating toolbar used as a status strip along the window edge.
		statusBar = new JToolBar();
		statusBar.addSeparator(new Dimension(5,0));
		statusMessage.setFont(new Font("CourierNew",Font.PLAIN,11));
		userId.setFont(new Font("CourierNew",Font.PLAIN,11));
		userType.setFont(new Font("CourierNew",Font.PLAIN,11));
		environment.setFont(new Font("CourierNew",Font.PLAIN,11));
		environment.setForeground(Color.red);
		// Minimum, maximum and preferred sizes are all set to the same value so these three fields
		// keep their fixed widths of 80, 75 and 90 pixels when the window is resized.
		userId.setMinimumSize(new Dimension(80,20));
		userId.setMaximumSize(new Dimension(80,20));
		userId.setPreferredSize(new Dimension(80,20));
		userType.setMinimumSize(new Dimension(75,20));
		userType.setMaximumSize(new Dimension(75,20));
		userType.setPreferredSize(new Dimension(75,20));
		environment.setMinimumSize(new Dimension(90,20));
		environment.setMaximumSize(new Dimension(90,20));
		environment.setPreferredSize(new Dimension(90,20));
		// All four fields are display only; text reaches them through setStatus or direct setText
		// calls.
		statusMessage.setEditable(false);
		userId.setEditable(false);
		userType.setEditable(false);
		environment.setEditable(false);
		statusMessage.setBorder(new BevelBorder(BevelBorder.LOWERED));
		userId.setBorder(new BevelBorder(BevelBorder.LOWERED));
		userType.setBorder(new BevelBorder(BevelBorder.LOWERED));
		environment.setBorder(new BevelBorder(BevelBorder.LOWERED));
		statusMessage.setToolTipText("Status message");
		userId.setToolTipText("User ID");
		userType.setToolTipText("User type");
		environment.setToolTipText("Environment");
		// Wrapping the message field in a BorderLayout panel lets it stretch over the width the
		// fixed-size fields leave free.
		JPanel statusMessagePanel = new JPanel();
		statusMessagePanel.setLayout(new BorderLayout());
		statusMessagePanel.add(statusMessage,BorderLayout.CENTER);
		statusBar.add(statusMessagePanel);
		statusBar.addSeparator(new Dimension(4,0));
		statusBar.add(userId);
		statusBar.addSeparator(new Dimension(2,0));
		statusBar.add(userType);
		statusBar.addSeparator(new Dimension(2,0));
		statusBar.add(environment);
		statusBar.addSeparator(new Dimension(2,0));
		statusBar.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		statusBar.setFloatable(false);
	}
	
	//Allows user defined keyboard accelerators to be built into the program dynamically
	private void setMenuItemAccelerator(JMenuItem menuItem,String menuName,String menuItemName,
										String parentMenuName)
	{
		MenuItemAccelerator menuItemAccelerator = null;
		// Linear scan that stops at the first match; when Params.menuItemAccelerators is empty, no
		// accelerator is set but the item is still recorded below.
		for ( int i = 0; i < Params.menuItemAccelerators.size(); ++i ) {
			menuItemAccelerator = Params.menuItemAccelerators.elementAt(i);
			if ( menuItemAccelerator.getMenuName().equals(menuName) && 
					 menuItemAccelerator.getMenuItemName().equals(menuItemName) ) {
				menuItem.setAccelerator(menuItemAccelerator.getKeyStroke());
				break;
			}
		}
		//Used to configure the accelerators screen
		String menuItemPath = "";
		if ( parentMenuName != null )
			menuItemPath += parentMenuName + "|";
		menuItemPath += menuName + "|" + menuItemName;
		// Element order is path, menu name, item name; code reading
		// configurableAcceleratorMenuItems depends on that order.
		Vector<Object> configurableAcceleratorMenuItem = new Vector<Object>();
		configurableAcceleratorMenuItem.addElement(menuItemPath);
		configurableAcceleratorMenuItem.addElement(menuName);
		configurableAcceleratorMenuItem.addElement(menuItemName);
		configurableAcceleratorMenuItems.addElement(configurableAcceleratorMenuItem);
	}
	
	//Users that are not SYSTEM have their menu item access dynamically built into the program
	private void setMenuItemAccess(JMenuItem menuItem,String menuName,String menuItemName,
								   String parentMenuName)
	{
		MenuItemAccess menuItemAccess = null;
		//The SYSTEM user has access to all menu items
		if ( Params.userID.equals("SYSTEM") ) {
			menuItem.setEnabled(true);
		} else {
			// Non-SYSTEM users start disabled and are enabled only by a matching menu and item
			// name, so an empty Params.menuItemAccess leaves every registered item disabled for
			// them.
			menuItem.setEnabled(false);
			for ( int i = 0; i < Params.menuItemAccess.size(); ++i ) {
				menuItemAccess = Params.menuItemAccess.elementAt(i);
				if ( menuItemAccess.getMenuName().equals(menuName) && 
					 menuItemAccess.getMenuItemName().equals(menuItemName) ) {
					menuItem.setEnabled(true);
					break;
				}
			}
		}
		//Used to configure the menu access screen
		String menuItemPath = "";
		if ( parentMenuName != null )
			menuItemPath += parentMenuName + "|";
		menuItemPath += menuName + "|" + menuItemName;
		// Same path, menu name, item name layout as the accelerator entries.
		Vector<Object> configurableAccessMenuItem = new Vector<Object>();
		configurableAccessMenuItem.addElement(menuItemPath);
		configurableAccessMenuItem.addElement(menuName);
		configurableAccessMenuItem.addElement(menuItemName);
		configurableAccessMenuItems.addElement(configurableAccessMenuItem);
	}
	
	/**
	 * Records one help topic per item; helpURL is either a fixed page name or the page of the
	 * screen the item opens, as returned by getScreenHelpURL.
	 */
	private void setMenuItemHelp(String helpURL,String menuName,String menuItemName,
								 String parentMenuName)
	{
		MenuItemHelpTopic menuItemHelpTopic = null;
		//Used to search for menu item help topics
		String menuItemPath = "";
		if ( parentMenuName != null )
			menuItemPath += parentMenuName + "|";
		menuItemPath += menuName + "|" + menuItemName;
		menuItemHelpTopic = new MenuItemHelpTopic(helpURL,menuName,menuItemName,menuItemPath);
		menuItemHelpTopics.addElement(menuItemHelpTopic);
	}
	
	/**
	 * Asks whether to save: Cancel returns false to stop the caller, Yes returns actionSave's
	 * result so a failed save also stops it, and No returns true so changes are dropped; closing
	 * the dialog returns CLOSED_OPTION, which falls through to true like No.
	 */
	private boolean checkModifications()
	{
		int option = JOptionPane.showConfirmDialog(Params.frame,
				"Do you want to save the changes made","Save Changes",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
		if ( option == JOptionPane.CANCEL_OPTION ) {
			return false;
		} else if ( option == JOptionPane.YES_OPTION ) {
			return actionSave();
		}
		return true;
	}

	/**
	 * Returns true when it is fine to leave the current screen's data: no screen, a screen without
	 * a public no-argument modified method, or one whose modified returns false; otherwise the
	 * user is asked through checkModifications.
	 */
	public boolean saveModifications()
	{
		if ( currentScreen == null )
			return true;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method modifiedMethod = currentScreen.getClass().getMethod("modified",parameterTypes);
			// The result is cast to Boolean, so modified must return boolean or Boolean.
			boolean returnValue = ((Boolean)modifiedMethod.invoke(currentScreen,arguments)).booleanValue();
			if ( !returnValue ) 
				return true;
			return checkModifications();
		//Not all screens require the actions so catch the exception if they do not
		} catch ( NoSuchMethodException e ) {
			// A screen without modified is treated as having nothing to save.
			return true;
		} catch ( IllegalAccessException e ) {
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the modified method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE);
			// Access and invocation failures return false, so the caller keeps the current screen
			// rather than risking lost data.
			return false;
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the modified method
			JOptionPane.showMessageDialog(Params.frame,
				    e.getTargetException().getMessage(),"Error",
				    JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Returns to the screen on top of screenStack; the save question is asked here, so the
	 * following navigateTo is told not to ask again.
	 */
	public void actionClose()
	{
		if ( !saveModifications() )
			return;
		// Example: after opening Fuel Types from the menu the stack is ["Title"]; Close pops
		// "Title" and leaves the stack empty.
		int lastScreenId = screenStack.size() - 1;
		String lastScreenName = (String)screenStack.elementAt(lastScreenId);
		screenStack.removeElementAt(lastScreenId);
		// addToStack false means the screen being left is not pushed, so repeated closes walk back
		// down the stack.
		navigateTo(lastScreenName,false,false);
	}
	
	/**
	 * Lets the newly shown screen prepare itself through a public no-argument init method; screens
	 * without one are skipped, and the status line is cleared first.
	 */
	public void actionInit()
	{
		setStatus("");
		if ( currentScreen == null )
			return;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method initMethod = currentScreen.getClass().getMethod("init",parameterTypes);
			initMethod.invoke(currentScreen,arguments);
		//Not all screens require the actions so catch the exception if they do not
		} catch ( NoSuchMethodException e ) {
		} catch ( IllegalAccessException e ) {
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the init method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE);
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the init method
			JOptionPane.showMessageDialog(Params.frame,
				    e.getTargetException().getMessage(),"Error",
				    JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Same reflective pattern as actionInit but for a method named menuInit; it also blanks the
	 * status line.
	 */
	public void actionMenuInit()
	{
		setStatus("");
		if ( currentScreen == null )
			return;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method menuInitMethod = currentScreen.getClass().getMethod("menuInit",parameterTypes);
			menuInitMethod.invoke(currentScreen,arguments);
		//Not all screens require the actions so catch the exception if they do not
		} catch ( NoSuchMethodException e ) {
		} catch ( IllegalAccessException e ) {
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the menuInit method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE);
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the menuInit method
			JOptionPane.showMessageDialog(Params.frame,
				    e.getTargetException().getMessage(),"Error",
				    JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Calls the screen's clear method, after an optional save question; a false result tells
	 * navigateTo to stay on the current screen.
	 */
	public boolean actionClear(boolean saveMods)
	{
		setStatus("");
		if ( currentScreen == null )
			return true;
		// navigateTo passes false after actionClose has already asked, so the user is not asked
		// twice.
		if ( saveMods ) {
			if ( !saveModifications() ) 
				return false;
		}
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method clearMethod = currentScreen.getClass().getMethod("clear",parameterTypes);
			clearMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			// A screen without clear counts as cleared successfully.
			return true;
		} catch ( IllegalAccessException e ) { 
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the clear method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			return false;
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the action method
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Unlike the other clear, this one neither clears the status line nor asks about saving;
	 * screens without clearFilter are left as they are.
	 */
	public void actionClearFilter()
	{
		if ( currentScreen == null )
			return;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method clearFilterMethod = currentScreen.getClass().getMethod("clearFilter",parameterTypes);
			clearFilterMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			return;
		} catch ( IllegalAccessException e ) { 
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the clearFilter method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),
					 "Error",JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the action method
			JOptionPane.showMessageDialog(Params.frame,
					e.getTargetException().getMessage(),"Error",
			 		JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Finding replaces what is shown, so unsaved changes are dealt with first; a cancel or failed
	 * save returns false before the screen's find runs.
	 */
	public boolean actionFind()
	{
		setStatus("");
		if ( currentScreen == null )
			return true;
		if ( !saveModifications() ) 
			return false;
		// A wait cursor is set before the call and reset on each exit path below, including the
		// missing-method path.
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method findMethod = currentScreen.getClass().getMethod("find",parameterTypes);
			findMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the find method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			return false;
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	/**
	 * Passes one search value to find(String) without a save question; an exception thrown by the
	 * screen's find is rethrown to the caller instead of being shown here.
	 */
	public boolean actionFind(String paramValue) throws Exception
	{
		if ( currentScreen == null )
			return true;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = { String.class }; //String paramValue
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = { paramValue };
			//Get the class object for this implementation and then select the method it provides
			Method findMethod = currentScreen.getClass().getMethod("find",parameterTypes);
			findMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the find method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			return false;
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			// Rethrows the InvocationTargetException itself, so callers must read
			// getTargetException for the screen's original error.
			throw e;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	/**
	 * Two-value form of find: no save question, and a screen error is shown as a dialog and turned
	 * into false.
	 */
	public boolean actionFind(String param1,String param2)
	{
		if ( currentScreen == null )
			return true;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = { String.class, String.class }; //String param1 and String param 2
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = { param1, param2 };
			//Get the class object for this implementation and then select the method it provides
			Method findMethod = currentScreen.getClass().getMethod("find",parameterTypes);
			findMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the find method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			return false;
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		return true;
	}
	
	/**
	 * Runs the screen's save and then commits the shared Params.db connection; a screen error
	 * rolls the transaction back, and "Details saved" appears only after a successful commit.
	 */
	public boolean actionSave()
	{
		if ( currentScreen == null )
			return true;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method saveMethod = currentScreen.getClass().getMethod("save",parameterTypes);
			saveMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			// A screen without save returns true without committing.
			return true;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the save method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			return false;
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
			//Undo changes to database on error
			try {
				// Rolls back whatever the failed save had already written; a rollback failure gets
				// its own dialog, but the method still returns false.
				Params.db.rollback();
			} catch ( Exception re ) {
				JOptionPane.showMessageDialog(Params.frame,"Could not rollback the transaction\n" + re.getMessage(),
			 			"Error",JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		try {
			// Commit runs only after save returned normally; its failure is reported and returns
			// false.
			Params.db.commit();
		} catch ( Exception ce ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,"Could not commit the transaction\n" + ce.getMessage(),
			 							  "Error",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		setStatus("Details saved");
		return true;
	}
	
	/**
	 * Asks for confirmation, then runs the screen's delete inside the same commit-or-rollback
	 * handling as actionSave; answering No returns true because nothing went wrong.
	 */
	public boolean actionDelete()
	{
		if ( currentScreen == null )
			return true;
		int option = JOptionPane.showConfirmDialog(Params.frame,"Delete the selected record(s)","Delete",
				JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
		if ( option != JOptionPane.YES_OPTION )
			return true;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method deleteMethod = currentScreen.getClass().getMethod("delete",parameterTypes);
			deleteMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return true;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the delete method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			return false;
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			//An aborted delete shows no message but is still rolled back
			if ( !"DELETE ABORTED".equals(e.getTargetException().getMessage()) )
				JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
					 						  JOptionPane.ERROR_MESSAGE);
			//Undo changes to database on error
			try {
				Params.db.rollback();
			} catch ( Exception re ) {
				JOptionPane.showMessageDialog(Params.frame,"Could not rollback the transaction\n" + re.getMessage(),
			 			"Error",JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		try {
			Params.db.commit();
		} catch ( Exception ce ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,"Could not commit the transaction\n" + ce.getMessage(),
			 							  "Error",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		setStatus("Details deleted");
		return true;
	}
	
	/**
	 * Calls the screen's add method with no commit or rollback around it; errors are shown and the
	 * wait cursor is reset on every path.
	 */
	public void actionAdd()
	{
		if ( currentScreen == null )
			return;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method addMethod = currentScreen.getClass().getMethod("add",parameterTypes);
			addMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the add method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) {
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);	
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Calls the screen's print method under a wait cursor; a missing method returns quietly.
	 */
	public void actionPrint()
	{
		if ( currentScreen == null )
			return;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method printMethod = currentScreen.getClass().getMethod("print",parameterTypes);
			printMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the print method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Same pattern as actionPrint for a method named printPreview.
	 */
	public void actionPrintPreview()
	{
		if ( currentScreen == null )
			return;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method printPreviewMethod = currentScreen.getClass().getMethod("printPreview",parameterTypes);
			printPreviewMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch ( IllegalAccessException e ) { 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the printPreview method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			Params.frame.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Unlike print, no wait cursor is set around the screen's exportToExcel method.
	 */
	public void actionExportToExcel()
	{
		if ( currentScreen == null )
			return;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method exportToExcelMethod = currentScreen.getClass().getMethod("exportToExcel",parameterTypes);
			exportToExcelMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			return;
		} catch ( IllegalAccessException e ) { 
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the exportToExcel method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Every catch resets the cursor and returns, so the final reset runs only after a normal
	 * return from chart.
	 */
	public void actionChart()
	{
		if ( currentScreen == null )
			return;
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method chartMethod = currentScreen.getClass().getMethod("chart",parameterTypes);
			chartMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch ( IllegalAccessException e ) { 
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the chart method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
			Params.frame.setCursor(Cursor.getDefaultCursor());
			return;
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * No wait cursor and no transaction handling; screens without email are skipped silently.
	 */
	public void actionEmail()
	{
		if ( currentScreen == null )
			return;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method emailMethod = currentScreen.getClass().getMethod("email",parameterTypes);
			emailMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			return;
		} catch ( IllegalAccessException e ) { 
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the email method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Dispatches to a goTo method; no action or menu item in this class calls it, so other callers
	 * must reach it directly.
	 */
	public void actionGoTo()
	{
		if ( currentScreen == null )
			return;
		try {
			//getMethod(<method name>,<array of parameter classes>);
			Class[] parameterTypes = null;
			//invoke(<instance object>,<array of parameter values>);
			Object[] arguments = null;
			//Get the class object for this implementation and then select the method it provides
			Method goToMethod = currentScreen.getClass().getMethod("goTo",parameterTypes);
			goToMethod.invoke(currentScreen,arguments);
		} catch ( NoSuchMethodException e ) {
			return;
		} catch ( IllegalAccessException e ) { 
			JOptionPane.showMessageDialog(Params.frame,
					 "Could not access the goTo method of " + 
					 currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
					 JOptionPane.ERROR_MESSAGE); 
		} catch ( InvocationTargetException e ) { 
			//Any exception thrown by the action method
			JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 JOptionPane.ERROR_MESSAGE);
		}
	}
	
	//Shows the help for the given screen, or the help contents page
	public void actionHelp(String screen)
	{
		String helpURL = null;
		if ( !screen.equals("Contents") ) {
			// The key must be registered in applicationScreens; screenHelpAction passes
			// thisScreen, which is always a key set by showScreen.
			ApplicationScreen appScreen = (ApplicationScreen)applicationScreens.get(screen);
			helpURL = appScreen.getHelpURL();
			try {
				//getMethod(<method name>,<array of parameter classes>);
				Class[] parameterTypes = { String.class }; //String helpURL
				//invoke(<instance object>,<array of parameter values>);
				Object[] arguments = { helpURL };
				//Get the class object for this implementation and then select the method it provides
				Method helpMethod = currentScreen.getClass().getMethod("help",parameterTypes);
				helpMethod.invoke(currentScreen,arguments);
			} catch ( NoSuchMethodException e ) {
				// The usual path: screens without their own help method get a standard Help window
				// owned by the main frame.
				new Help(Params.frame,helpURL);
			} catch ( IllegalAccessException e ) { 
				JOptionPane.showMessageDialog(Params.frame,
						"Could not access the help method of " + 
						currentScreen.getClass().getName() + "\n" + e.getMessage(),"Error",
						JOptionPane.ERROR_MESSAGE); 
			} catch ( InvocationTargetException e ) { 
				//Any exception thrown by the action method
				JOptionPane.showMessageDialog(Params.frame,e.getTargetException().getMessage(),"Error",
											 	 JOptionPane.ERROR_MESSAGE);
			}
		} else {
			new Help(Params.frame,helpURL);
		}
	}
	
	/**
	 * Opens help owned by a dialog; the wait cursor is set on the main frame, not on the dialog,
	 * during Help construction.
	 */
	public void showHelpPage(EscapeDialog dialog,String helpURL)
	{
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Help(dialog,helpURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	//linkURL is the link used to find the relevant section within helpURL
	public void showHelpPageLink(EscapeDialog dialog,String helpURL,String linkURL)
	{
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Help help = new Help(dialog,helpURL);
		// Opens the page first, then points the Help window at linkURL to reach the section within
		// it.
		help.setHelpURL(linkURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Frame-owned counterpart of the dialog version above, with the same cursor handling.
	 */
	public void showHelpPage(JFrame frame,String helpURL)
	{
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Help(frame,helpURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	//linkURL is the link used to find the relevant section within helpURL
	public void showHelpPageLink(JFrame frame,String helpURL,String linkURL)
	{
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Help help = new Help(frame,helpURL);
		help.setHelpURL(linkURL);
		Params.frame.setCursor(Cursor.getDefaultCursor());
	}
	
	//Resets action enabling for the current screen
	public void refreshEnabledActions()
	{
		setEnabledActions(thisScreen);
	}
	
	/**
	 * Disables all fourteen shared actions except help contents, then enables only those listed
	 * for the screen; for "Fuel Types" that leaves close, save, add, delete, screen help and help
	 * contents on, and clear, find and clear filter off.
	 */
	private void setEnabledActions(String screen)
	{
		//Reset normal menu actions
		closeAction.setEnabled(false);
		clearAction.setEnabled(false);
		clearFilterAction.setEnabled(false);
		findAction.setEnabled(false);
		saveAction.setEnabled(false);
		addAction.setEnabled(false);
		deleteAction.setEnabled(false);
		printAction.setEnabled(false);
		printPreviewAction.setEnabled(false);
		helpContentsAction.setEnabled(true);
		screenHelpAction.setEnabled(false);
		exportToExcelAction.setEnabled(false);
		emailAction.setEnabled(false);
		chartAction.setEnabled(false);
		//Turn on actions for this particular screen
		ApplicationScreen appScreen = (ApplicationScreen)applicationScreens.get(screen);
		// The array comes from the screen record, so changing a screen's buttons means editing its
		// array in applicationScreens.
		AbstractAction[] enabledActions = appScreen.getEnabledActions();
		for ( int i = 0; i < enabledActions.length; ++i )
			enabledActions[i].setEnabled(true);
	}
	
	/**
	 * Returns the help page registered for a screen key, for example "Vehicle Makes" gives
	 * "VehicleMakes.html"; the key must already be in applicationScreens.
	 */
	private String getScreenHelpURL(String screen)
	{
		String helpURL = null;
		ApplicationScreen appScreen = (ApplicationScreen)applicationScreens.get(screen);
		helpURL = appScreen.getHelpURL();
		return helpURL;
	}
	
	/**
	 * Convenience form that always asks about unsaved changes on the outgoing screen.
	 */
	private void navigateTo(String screen,boolean addToStack)
	{
		navigateTo(screen,addToStack,true);
	}
	
	/**
	 * Order matters: the old screen is cleared first (and may veto the move), then the new card is
	 * shown, the stack adjusted and the new screen initialised, so init always runs on the screen
	 * just shown.
	 */
	private void navigateTo(String screen,boolean addToStack,boolean saveModifications)
	{
		//Carry out some housekeeping
		if ( !actionClear(saveModifications) )
			return;
		//Show requested screen
		showScreen(screen,addToStack);
		//Screens opened from the menu return to the title screen when closed
		if ( addToStack ) {
			// showScreen has just pushed the previous screen, but menu navigation replaces the
			// whole stack with ["Title"]; example: moving from Fuel Types to Body Styles by menu
			// leaves the stack as ["Title"], so Close goes to the title screen, not back to Fuel
			// Types.
			screenStack.removeAllElements();
			screenStack.addElement("Title");
		}
		//Allow the current screen to initialise itself
		actionInit();
	}
	
	/**
	 * Switches the card, title bar and enabled actions without clearing or initialising, so
	 * outside callers using it directly skip the save question and init.
	 */
	public void showScreen(String screen,boolean addToStack)
	{
		setEnabledActions(screen);
		ApplicationScreen appScreen = (ApplicationScreen)applicationScreens.get(screen);
		// The title screen shows the bare application title; other screens append " - " and their
		// screen title, such as "<title> - Fuel Types".
		if ( screen.equals("Title") )
			Params.frame.setTitle(Params.licensedApplicationTitle);
		else
			Params.frame.setTitle(Params.licensedApplicationTitle + " - " + appScreen.getScreenTitle());
		currentApplicationScreen = appScreen;
		currentScreen = appScreen.getScreenObject();
		// Pushes the key of the screen being left; during the constructor's first call thisScreen
		// is null, but addToStack is false so nothing is pushed.
		if ( addToStack )
			screenStack.addElement(thisScreen);
		thisScreen = screen;
		// Shows the card added under this key in createNavigationPanel.
		navigationLayout.show(navigationPanel,screen);
	}
	
	public JPanel getNavigationPanel()
	{
		return navigationPanel;
	}
	
	public JMenuBar getMenuBar()
	{
		return menuBar;
	}
	
	public JToolBar getToolBar()
	{
		return toolBar;
	}
	
	public JToolBar getStatusBar()
	{
		return statusBar;
	}
	
	public ApplicationScreen getCurrentApplicationScreen()
	{
		return currentApplicationScreen;
	}
	
	public void setStatus(String statusMessage)
	{
		// A leading space is always added, so clearing with "" leaves a single space in the field.
		this.statusMessage.setText(" " + statusMessage);
	}
	
	public void changePassword()
	{
		// Delegates to Params.userLogon with the current user ID.
		Params.userLogon.changePassword(Params.userID);
	}
	
	/**
	 * Shuts down in a fixed order: log the user out (errors ignored so exit always proceeds),
	 * close the database connections, stop the transcript when logging is on, delete temporary
	 * files, then end the JVM.
	 */
	public void AppExit()
	{
		//Update logged on users
		try {
			Params.userLogon.logoutUser(Params.userID);
		} catch ( Exception e ) {
			//Ignore this error
		}
		//Close database connections
		Params.CloseDBConnections();
		//Stop transcript file
		if ( Params.logFile ) {
			SaveOutput.stop();
		}
		//Delete temporary files
		for ( int file = 0; file < Params.tempFiles.size(); ++file ) {
			File tempFile = (File)Params.tempFiles.elementAt(file);
			// The return value of delete is ignored, so a file that cannot be removed does not
			// stop the exit.
			tempFile.delete();
		}
		// Exit status 0 in every case; nothing after this line runs.
		System.exit(0);
	}
	
	/**
	 * Goes back to the title screen, asking about unsaved changes; addToStack is false, so
	 * screenStack is left as it was.
	 */
	public void closeAll()
	{
		navigateTo("Title",false);
	}

}
