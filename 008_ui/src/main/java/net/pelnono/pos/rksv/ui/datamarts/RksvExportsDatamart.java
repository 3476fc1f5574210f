/*
 * Reads every row of the RKSV_EXPORTS table over a JDBC connection of the "rksv" persistence unit
 * and wraps the rows in a DerivedCellSet for display. The fixed select aliases each column to an
 * attribute name. The maps below describe that result to the base class and to SqlCellSet: column
 * types, the id column with its primary keys, and the DTO the id belongs to. getResults opens a
 * connection, applies filters, runs the query (optionally capped by a configured row limit) and
 * always disconnects afterwards. The connection lives in a field between connect and disconnect,
 * so two overlapping calls on one instance would share and overwrite it.
 */
package net.pelnono.pos.rksv.ui.datamarts;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osbp.dsl.common.datatypes.IDto;
import org.eclipse.osbp.ui.api.datamart.DatamartFilter;
import org.eclipse.osbp.ui.api.datamart.DatamartPrimary;
import org.eclipse.osbp.ui.api.datamart.IDataMart.AttributeVisibility;
import org.eclipse.osbp.ui.api.datamart.IDataMart.EType;
import org.eclipse.osbp.ui.api.user.IUser;
import org.eclipse.osbp.xtext.datamart.common.AEntityDatamart;
import org.eclipse.osbp.xtext.datamart.common.DatamartDtoMapper;
import org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedCellSet;
import org.eclipse.osbp.xtext.datamart.common.sql.SqlCellSet;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RksvExportsDatamart extends AEntityDatamart {
	private static final Logger log = LoggerFactory.getLogger("datamarts".concat(".").concat(RksvExportsDatamart.class.getName()));
	private Map<String, Map<String, String>> dateFilterAttributeProperties = new LinkedHashMap<String, Map<String, String>>();


/**
 * Aliases become the attribute names in the result; the ID column gets the alias
 * __RksvExports__ID__, which idMap, primaryList and datamartDtoMapper also refer to, so renaming
 * it means changing all four.
 */
private String statement = 
		"select " + 
				"RksvExports.CASH_REGISTER_NUMBER as \"cashRegisterNumber\"," + 
				"RksvExports.CASH_REGISTER_ID as \"cashRegisterId\"," + 
				"RksvExports.START_DATE as \"startDate\"," + 
				"RksvExports.END_DATE as \"endDate\"," + 
				"RksvExports.EXPORT_FILE as \"exportFile\"," + 
				"RksvExports.ID as \"__RksvExports__ID__\" " + 
		"from RKSV_EXPORTS RksvExports";

/**
 * Ties the id alias column to the id attribute of RksvExportsDto so result rows can be matched
 * back to DTOs.
 */
private DatamartDtoMapper datamartDtoMapper = new DatamartDtoMapper()
	.add("net.pelnono.pos.rksv.model.dtos.RksvExportsDto", "id", EType.NONE,	 "__RksvExports__ID__");

	private Connection connection = null;
	
	/**
	 * These anonymous subclasses add no entries, so the axis, alias and hidden getters return
	 * empty maps.
	 */
	private Map<Integer, ArrayList<String>> axisMap = new LinkedHashMap<Integer, ArrayList<String>>() { 
	};
	
	private Map<String, String> aliasMap = new LinkedHashMap<String, String>() {
	};

	private Map<String, AttributeVisibility > hiddenMap = new LinkedHashMap<String, AttributeVisibility >() {
	};
	
	private Map<String,EType > idMap = new LinkedHashMap<String, EType>() {
	{
				put("__RksvExports__ID__", EType.NONE);
		
	}};
	
	private Map<String, DatamartPrimary> primaryList = new LinkedHashMap<String, DatamartPrimary>() {
		{
		
			// Its keys are what getPrimaryListKeys returns for this column and what contains
			// searches.
			put("__RksvExports__ID__", new DatamartPrimary("__RksvExports__ID__","id","net.pelnono.pos.rksv.model.entities.RksvExports",false));
		
		}
	};
	
	private Map<String,EType > typesMap = new LinkedHashMap<String, EType>() {
		{
			put("RksvExports.cashRegisterNumber", EType.STRING);
			
			put("RksvExports.cashRegisterId", EType.STRING);
			
			put("RksvExports.startDate", EType.TIMESTAMP);
			
			put("RksvExports.endDate", EType.TIMESTAMP);
			
			put("RksvExports.exportFile", EType.BLOPMAPPING);
			
		}
	};
	
	private Map<String, String> typesProp = new LinkedHashMap<String, String>() {
		{
			put("exportFile" ,"0");
				
		}
	};

	/**
	 * This class only reads from this map; getResults hands it to SqlCellSet together with the
	 * other maps.
	 */
	private Map<String, String> resultAttributes = new LinkedHashMap<String, String>();

	/**
	 * Set only by getResults, and only a limited query can make it true.
	 */
	private boolean moreToLoad = false;

	public RksvExportsDatamart() {
		super();
	
		}

	
	@Override
	public Map<String,EType> getIdMap() {
		return idMap;
	}
	
	@Override
	public Map<String, DatamartPrimary> getPrimaryList() {
		return primaryList;
	}

	
	@Override
	public Map<Integer, ArrayList<String>> getAxisMap() {
		return axisMap;
	}
	
	@Override
	public Map<String, String> getAliasMap() {
		return aliasMap;
	}

	@Override
	public Map<String, AttributeVisibility> getHiddenMap() {
		return hiddenMap;
	}

	@Override
	public Map<String, String> getTypesProp() {
    	return typesProp;
    }


	public IUser getUser() {
		return user;
	}
	public void setUser(IUser user) {
		this.user = user;
	}
	
	@Override
	public String getName() {
		return "RksvExports";
	}

	@Override
	public List<Object> getPrimaryListKeys(String colName) {
		// A column without a primary entry yields a new empty list rather than null.
		if( this.primaryList.get(colName) != null) {
			return this.primaryList.get(colName).getKeys();
		}
		return new ArrayList<Object>();
	}

	@Override
	public boolean contains(Object obj) {
		// With a single id column here, this is true only when obj is among the keys of the
		// __RksvExports__ID__ primary entry.
		for(String colName : this.idMap.keySet()) {
			if(this.primaryList.get(colName)!=null && this.primaryList.get(colName).getKeys()!=null) {
				if(this.primaryList.get(colName).getKeys().contains(obj)) {
					return true;
				}
			}
		}	
		return false;
	}

	
	@Override
	protected ArrayList<DatamartFilter> initializeFilterMap() {
		return new ArrayList<DatamartFilter>() {
			{
				// The single filter selects by RksvExports.id, the same id that getPrimaryFilterId
				// reports.
				add(new DatamartFilter( DatamartFilter.MultipleType.SINGLE, DatamartFilter.FilterType.BY_ID, "RksvExports.id", "RksvExports.id", "",false,false));
			}
		};
	}

	@Override
	public String getPrimaryFilterId() {
		return "RksvExports.id";
	}
	
	@Override
	public void clearCache(){
	}
	
	
	@Override
	public String getResultAttribute(String key) {
		return resultAttributes.get(key);
	}
	
	@Override
	public Map<String, EType> getTypesMap() {
		return typesMap;
	}

	@Override
	public String getPersistenceUnit() {
		return "rksv";
	}

   	@Override
	public Connection connect() {
		try {
			// On SQLException the error is only logged, and connect returns whatever the field
			// already holds, which is null on first use; getResults checks for null before
			// querying.
			connection = DatamartsServiceBinder.getPersistenceService().getPersistenceUnitConnection(getPersistenceUnit());
		} catch (SQLException e) {
			log.error("", e);
		}

		return connection;
	}
    
	@Override
	public void disconnect() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			log.error("", e);
		}
	}

	@Override
	public boolean isMoreToLoad() {
		return moreToLoad;
	}

	@Override
	public DerivedCellSet getResults() {
		return getResults(false, null, null);
	}

	@SuppressWarnings("rawtypes")
	public DerivedCellSet getResults(boolean limited, Class operativeDtoClass, List<IDto> operativeDtos) {
    	DerivedCellSet derivedCellSet = null;
    	SqlCellSet sqlCellSet = null;
	ResultSetMetaData metaData = null;

    	connect();
    	
		if (connection != null) {
			// applyFilters from the base class builds the filtered statement; an empty result
			// skips the query entirely and getResults returns null.
			String tmpStatement = applyFilters(statement, limited);
			if (tmpStatement.length() > 0) {
				// try-with-resources closes the statement and the result set even when the query
				// throws.
				try (Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
		    			log.debug("statement:{} limited:{}", tmpStatement, limited);
					// The row limit is configured per class name, with 500 as the default, and is
					// applied only when limited is true.
					Integer rowsToFetch = org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder.getLimitConfiguration4Statement(this.getClass().getCanonicalName(), 500);
			    		if (limited) {
		    				stmt.setMaxRows(rowsToFetch); // limit the maximum rows returned
						stmt.setFetchSize(rowsToFetch);
					}

					try (ResultSet rs = stmt.executeQuery(tmpStatement)) {
						if (!rs.isClosed()) {
							metaData = rs.getMetaData();
							sqlCellSet = new SqlCellSet(rs, metaData,  user, resultAttributes, getAxisMap(), getIdMap(), getAliasMap(),
									getHiddenMap(), datamartDtoMapper, operativeDtoClass, operativeDtos, getPrimaryList(), DatamartsServiceBinder.getUserAccessService(), false);
			    				log.debug("cellset fetchedRows:{}", sqlCellSet.getFetchedRows());
							moreToLoad = false;
							if (limited) {
								// Example: with a limit of 500, exactly 500 fetched rows sets
								// moreToLoad, while 499 leaves it false. A table holding exactly
								// 500 rows also reports more to load.
								if (sqlCellSet.getFetchedRows() == rowsToFetch) {
									moreToLoad = true;
								}
							}
							derivedCellSet = new DerivedCellSet(sqlCellSet, metaData, org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder.getDSLMetadataService(), user);
								}
					}
				} catch (SQLException se) {
					log.error("Statement: {}  exception ", tmpStatement, se);
				}
			}
		}
		
		// Runs on every path, including after a caught SQLException, because the catch above does
		// not return.
		disconnect();

		// Null when there is no connection, the statement is empty, the query failed or the result
		// set was closed.
		return derivedCellSet;
	}
	
	@Test
	public void TestRksvExports() {
		renderFilters(); 
		Assert.assertNotNull(getResults(true, null, null));
	}

    

}
