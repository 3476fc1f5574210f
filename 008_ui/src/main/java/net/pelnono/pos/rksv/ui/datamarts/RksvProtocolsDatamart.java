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
import org.eclipse.osbp.ui.api.datamart.IDataMart;
import org.eclipse.osbp.xtext.datamart.common.AEntityDatamart;
import org.eclipse.osbp.xtext.datamart.common.DatamartDtoMapper;
import org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder;
import org.eclipse.osbp.xtext.datamart.common.olap.DerivedCellSet;
import org.eclipse.osbp.xtext.datamart.common.sql.SqlCellSet;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RksvProtocolsDatamart extends AEntityDatamart {

    /** The log. */
    private static Logger log = LoggerFactory.getLogger("datamarts." + RksvProtocolsDatamart.class.getName());

    /** The date filter attribute properties. */
    private Map<String, Map<String, String>> dateFilterAttributeProperties = new LinkedHashMap<>();

    /** The statement. */
    @SuppressWarnings("unused")
    private String statement = "select RksvProto.CASH_REGISTER_NUMBER as \"cashRegisterNumber\",RksvProto.RECEIPT_NUMBER as \"receiptNumber\",RksvProto.RECEIPT_TYPE as \"receiptType\",RksvProto.RECEIPT_GENERATION_TIME as \"receiptGenerationTime\",RksvProto.RKSV_CODE as \"rksvCode\",RksvProto.SIGNATURE_UNIT_FAILED as \"signatureUnitFailed\",RksvProto.TURNOVER_SUM as \"turnoverSum\",RksvProto.NUM_OF_ROW as \"__RksvProto__ID__\" "
            + "from RKSV_PROTO RksvProto where (RksvProto.CASH_REGISTER_NUMBER = #RksvProto.CASH_REGISTER_NUMBER#) and (#RksvProto.RECEIPT_GENERATION_TIME#)";

    /** The dto entity mapper. */
    @SuppressWarnings("unused")
    private DatamartDtoMapper datamartDtoMapper = new DatamartDtoMapper()
        .add("net.pelnono.pos.rksv.model.dtos.RksvProtoDto","numOfRow",org.eclipse.osbp.ui.api.datamart.IDataMart.EType.LONG,"__RksvProto__ID__");

    /** The connection. */
    @SuppressWarnings("unused")
    private Connection connection = null;
    
    /** The axis map. */
    @SuppressWarnings("serial")
    private Map<Integer, ArrayList<String>> axisMap = new LinkedHashMap<Integer, ArrayList<String>>() {	{put(0, new ArrayList<String>() {{
    add("cashRegisterNumber");add("receiptNumber");add("receiptType");add("receiptGenerationTime");add("rksvCode");add("signatureUnitFailed");add("turnoverSum");add("__RksvProto__ID__");}});
    }};
    
    /** The alias map. */
    @SuppressWarnings("serial")
    private Map<String, String> aliasMap = new LinkedHashMap<String, String>() {	{put("cashRegisterNumber","net.pelnono.pos.rksv.model.entities.RksvProto.cashRegisterNumber");put("receiptNumber","net.pelnono.pos.rksv.model.entities.RksvProto.receiptNumber");put("receiptType","net.pelnono.pos.rksv.model.entities.RksvProto.receiptType");put("receiptGenerationTime","net.pelnono.pos.rksv.model.entities.RksvProto.receiptGenerationTime");put("rksvCode","net.pelnono.pos.rksv.model.entities.RksvProto.rksvCode");put("signatureUnitFailed","net.pelnono.pos.rksv.model.entities.RksvProto.signatureUnitFailed");put("turnoverSum","net.pelnono.pos.rksv.model.entities.RksvProto.turnoverSum");}};
    
    /** The hidden map. */
    @SuppressWarnings("serial")
    private Map<String, IDataMart.AttributeVisibility> hiddenMap = new LinkedHashMap<String, IDataMart.AttributeVisibility>() {	{}};
    
    /** The id map. */
    @SuppressWarnings("serial")
    private Map<String, IDataMart.EType> idMap = new LinkedHashMap<String, IDataMart.EType>() {{
        put("__RksvProto__ID__",IDataMart.EType.NONE);
    }};
    
    /** The primary list. */
    @SuppressWarnings("serial")
    private Map<String, DatamartPrimary> primaryList = new LinkedHashMap<String, DatamartPrimary>() {{
    put("__RksvProto__ID__",new DatamartPrimary("__RksvProto__ID__","numOfRow","net.pelnono.pos.rksv.model.entities.RksvProto",false));
    }};

    /** The types map. */
    @SuppressWarnings("serial")
    private Map<String, IDataMart.EType> typesMap = new LinkedHashMap<String, IDataMart.EType>() {	{put("RksvProto.cashRegisterNumber", IDataMart.EType.STRING);put("RksvProto.receiptNumber", IDataMart.EType.STRING);put("RksvProto.receiptType", IDataMart.EType.STRING);put("RksvProto.receiptGenerationTime", IDataMart.EType.TIMESTAMP);put("RksvProto.rksvCode", IDataMart.EType.STRING);put("RksvProto.signatureUnitFailed", IDataMart.EType.BOOLEAN);put("RksvProto.turnoverSum", IDataMart.EType.INTEGER);}};
    
    /** The types prop. */
    @SuppressWarnings("serial")
    private Map<String, String> typesProp = new LinkedHashMap<String, String>() {	{}};

    /** The result attributes. */
    @SuppressWarnings("unused")
    private Map<String, String> resultAttributes = new LinkedHashMap<>();

    /** The more to load flag. */
    @SuppressWarnings("unused")
    private boolean moreToLoad = false;

    /**
     * Returns the id map.
     *
     * @return the id map
     */
    public Map<String, org.eclipse.osbp.ui.api.datamart.IDataMart.EType> getIdMap() {
        return this.idMap ;
    }
    
	/**
	 * Returns the primary list.
	 *
	 * @return the primary list
	 */
	public Map<String, DatamartPrimary> getPrimaryList()
	{
		return primaryList;
	}    
    
    /**
     * Returns the axis map.
     *
     * @return the axis map
     */
    public Map<Integer, java.util.ArrayList<String>> getAxisMap() {
        return axisMap ;
    }

    /**
     * Returns the alias map.
     *
     * @return the alias map
     */
    public Map<String, String> getAliasMap() {
        return aliasMap ;
    }

    /**
     * Returns the hidden map.
     *
     * @return the hidden map
     */
    public Map<String, org.eclipse.osbp.ui.api.datamart.IDataMart.AttributeVisibility> getHiddenMap() {
        return hiddenMap ;
    }

    /**
     * Returns the types prop map.
     *
     * @return the types prop map
     */
    public Map<String, String> getTypesProp() {
        return typesProp ;
    } 

    /** The user who issued the sql query. */
    public org.eclipse.osbp.ui.api.user.IUser getUser() {
        return user;
    }
    
    /** The user who issued the sql query. */
    public void setUser(org.eclipse.osbp.ui.api.user.IUser user) {
        this.user = user; 
    }     


    /**
     * This method returns the datamart name, which is equal to the name of the
     * metadata.
     *
     * @return the name
     */
	public String getName() {
		
		return "RksvProtocols";
	}
	
	/**
	 * This method returns the corresponding list of primary key values 
	 * given by the attribute column Id.
	 *
	 * @param columnId the column id
	 * @return the primary list keys
	 */

	public java.util.List<Object> getPrimaryListKeys(String columnId) {
		if (primaryList.get(columnId) != null)
			return primaryList.get(columnId).getKeys();
		else {
			java.util.List<Object> l = new ArrayList<Object>();
			return l;
		}
	}
	
	
	/**
     * This method should be used to check whether a dto entity is contained in any primary list.
     * If the specified dto entity is not part of any primary list the method returns false,
     * otherwise it returns true.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	public boolean contains(Object key) {

		for (String primaryKeyName : idMap.keySet()) {
			if (primaryList.get(primaryKeyName) != null)
				if (primaryList.get(primaryKeyName).getKeys() != null)
					if (primaryList.get(primaryKeyName).getKeys().contains(key)) {
						return true;
					}
		}

		return false;
	}	


	
    /**
     * Creates a list which states filters for columns.
     *
     * @return list of filters
     */
    protected java.util.ArrayList<DatamartFilter> initializeFilterMap() {
        ArrayList<DatamartFilter> filterList = new ArrayList<DatamartFilter>() {{
        
    // Filter for column CASH_REGISTER_NUMBER 		
            add(new DatamartFilter(
                DatamartFilter.MultipleType.SINGLE, 
                DatamartFilter.FilterType.SQL, 
                "RksvProto.CASH_REGISTER_NUMBER", 
                "select distinct RksvProto.CASH_REGISTER_NUMBER as \"cashRegisterNumber\" from RKSV_PROTO RksvProto order by 1", 
                false));
    

    // Filter for column RECEIPT_GENERATION_TIME 		
            add(new DatamartFilter(
                DatamartFilter.MultipleType.NONE, 
                DatamartFilter.FilterType.BETWEEN_DATE, 
                dateFilterAttributeProperties.get("RksvProto.RECEIPT_GENERATION_TIME"),
                "RksvProto.RECEIPT_GENERATION_TIME", 
                "", 
                false ));

    // Filter by primary key
            add(new DatamartFilter(
                DatamartFilter.MultipleType.SINGLE, 
                DatamartFilter.FilterType.BY_ID, 
                "RksvProto.numOfRow", 
                "RksvProto.numOfRow", 
                "", 
                false, 
                false));

        }};

        return filterList;
    }
	
	
	/**
	 * This method returns the attribute id of the primary key.
	 *
	 * @return the primary filter id
	 */
	public String getPrimaryFilterId() 
	{
		return "RksvProto.numOfRow";
	}

	/**
     * Clears all cache lists on demand.
	 */
	public void clearCache() {
		
	}	
	
            
    /**
     * Returns the result attribute for the given attribute name.
     *
     * @return the result attribute
     */
    public String getResultAttribute(String attributeName) {        
    	return resultAttributes.get(attributeName);      
    }
        
    /**
     * Returns a list with all attribute types.
     *
     * @return the types map
     */
    public Map<String, org.eclipse.osbp.ui.api.datamart.IDataMart.EType> getTypesMap() {
        return typesMap;
    }	
    
    /**
     * {@inheritDoc}
     */
    public String  getPersistenceUnit() {
    	return "rksv";
    }       
    
    /**
     * Creates a sql connection.
     *
     * @return the connection
     */
    @Override
    public Connection connect() {
       
        try {
			connection = DatamartsServiceBinder.getPersistenceService().getPersistenceUnitConnection(getPersistenceUnit());
		} catch (SQLException exp) {
			log.error("", exp);
		};
		
		return connection;
    }

    /**
     * Closes the sql connection.
     */
    public void disconnect() {
        
    	try {
    		if (connection != null) {
    			connection.close();
    		}
		} catch (SQLException exp) {
			log.error("", exp);
		};
    }

    /**
     * Query is truncated.
     *
     * @return true, if more to load
     */
    public boolean isMoreToLoad() {
        return this.moreToLoad;
    }
    
    /**
     * Returns all the operative dtos. Their order is the same order as the sql query statements returning rows of data.
     * When using operative dtos the result of the sql statement is not transformed into returned dtos into the EntityCellSet,
     * so that the EntityCellSet is empty.<br><br>
     * To traverse the operative dtos, you can cast the return value to the list of dtos needed by this result.<br>
     * Example:
     * <code>
     * DerivedCellSet dcs = this.getResults(false, YourEntityDtoClass.class, null);
     * List<IDto> resultList = dcs.getOperativeDtos();
	 *
     * </code>
     *
     * @return the results
     */
   
    public DerivedCellSet getResults() {
        return this.getResults(false, null, null);
    }
    
    /**
     * Returns all the operative dtos.
     * When using operative dtos the result is not transformed into returned dtos into the EntityCellSet,
     * so that the EntityCellSet is empty.<br><br>
     * To traverse the operative dtos, you can cast the return value to the list of dtos needed by this result.<br>
     * Example:
     * <code>
     * DerivedCellSet dcs = this.getResults(false, YourEntityDtoClass.class, null);
     * List<IDto> resultList = dcs.getOperativeDtos();
     * </code>
     *
     * @param limited boolean flag to decide if result is truncated due to limited rows
     * @param operativeDtoClass class of the operative dtos to deliver
     * @param operativeDtos pass a list if you want to get the entity data after the detach or null if you only want the operative dtos
     * @return the derived cell set
     */
    public DerivedCellSet getResults(boolean limited, Class operativeDtoClass,
    								List<IDto> operativeDtos) {

        DerivedCellSet dCellSet = null;

        SqlCellSet cellSet = null;

        ResultSetMetaData metaData = null;

        connect();

        if (connection != null) {

            String query = applyFilters(statement, limited);

            if (query.length() > 0) {

				try (Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {

            		log.debug("statement:{} limited:{}", query, limited);
            		Integer rowsToFetch = org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder.getLimitConfiguration4Statement(getClass().getCanonicalName(),500);
            		if (limited) {
	            		stmt.setMaxRows(rowsToFetch);
	            		stmt.setFetchSize(rowsToFetch);
            		}	                		
				    try (ResultSet rs = stmt.executeQuery(query)) {
	                    if (!rs.isClosed())
	                    {
	                    	
	                        metaData = rs.getMetaData();
	
	                        cellSet = new SqlCellSet(
	                                       rs,
	                                       metaData,
	                                       user,
	                                       resultAttributes,
	                                       getAxisMap(),
	                                       getIdMap(),
	                                       getAliasMap(),
	                                       getHiddenMap(),
	                                       datamartDtoMapper,
	                                       operativeDtoClass,
	                                       operativeDtos,
	                                       getPrimaryList(),
	                                       DatamartsServiceBinder.getUserAccessService(), false);

	                        log.debug("cellset fetchedRows:{}", cellSet.getFetchedRows());

		                    moreToLoad = false;
	                        if (limited && (cellSet.getFetchedRows() == rowsToFetch)) {
	                        	moreToLoad = true;
	                        }

	                        dCellSet = new DerivedCellSet(
	                                        cellSet,
	        						            metaData,
	        						            org.eclipse.osbp.xtext.datamart.common.DatamartsServiceBinder.getDSLMetadataService(),
	                                        user);
	
	                    }
	                }
	                catch (SQLException e) {
	                    throw e;
	                }
				}
	            catch (SQLException exp) {
	                log.error("Statement: {}  exception ", query, exp);
	            }
            }
        }

        disconnect();
        
        return dCellSet;
    }

    @Test
    public void TestRksvProtocols() {
    	
    	renderFilters();	            
        DerivedCellSet dcs = getResults(true, null, null);
        Assert.assertNotNull(dcs);
    }
    
}
