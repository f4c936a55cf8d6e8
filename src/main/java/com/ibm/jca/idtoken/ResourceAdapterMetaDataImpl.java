package com.ibm.jca.idtoken;

import javax.resource.cci.ResourceAdapterMetaData;

/**************************************************************************/
/* The ResourceAdapterMetaDataImpl class provides runtime information     */
/* about the JCA resource adapter.                                        */
/**************************************************************************/

final class ResourceAdapterMetaDataImpl implements ResourceAdapterMetaData, java.io.Serializable {

   // Copyright.
   private static final String copyright =                                                                                   
      "Copyright (C) 2004 Example Vendor and others.";                                                          

   static final long serialVersionUID = 1L;

   // Source ManagedConnectionFactoryImpl object.
   private ManagedConnectionFactoryImpl mcf_;

   /*******************************************************/
   /* Method:   getAdapterVersion                         */
   /* Purpose:  Returns the version associated with this  */
   /*           JCA resource adapter.                     */
   /*******************************************************/

   public String getAdapterVersion() {
      // The adapter and spec versions are fixed literals. They do not depend on the factory passed
      // to the constructor.
      return "1.0";
   }

   /*******************************************************/
   /* Method:   getSpecVersion                            */
   /* Purpose:  Returns the version of the Connector      */
   /*           Architecture Specification that this      */
   /*           resource adapter supports.                */
   /*******************************************************/

   public String getSpecVersion() {
      return "1.0";
   }

   /***********************************************************/
   /* Method:   getAdapterName                                */
   /* Purpose:  Returns a descriptive name of the JCA         */
   /*           resource adapter.                             */
   /***********************************************************/

   public String getAdapterName() {
      // getAdapterShortDescription returns the same literal, so keep both in step if the name
      // changes.
      return "Identity Token Connector";
   }

   /******************************************************/
   /* Method:   getAdapterVendorName                     */
   /* Purpose:  Returns the vendor name of the JCA       */
   /*           resource adapter.                        */
   /******************************************************/

   public String getAdapterVendorName() {
      return "Example Vendor";
   }

   /************************************************************/
   /* Method:   getAdapterShortDescription                     */
   /* Purpose:  Returns a short description of the JCA         */
   /*           resource adapter, which is the adapter name    */
   /*           "Identity Token Connector".                    */
   /************************************************************/

   public String getAdapterShortDescription() {
      return "Identity Token Connector";
   }

   /*******************************************************/
   /* Method:   getInteractionSpecsSupported              */
   /* Purpose:  Returns an array of the fully qualified   */
   /*           names of InteractionSpec classes          */
   /*           supported by the JCA resource adapter.    */
   /*******************************************************/

   public String[] getInteractionSpecsSupported() {
      // No InteractionSpec classes are supported. Returning an empty array rather than null lets
      // callers loop over the result without a null check.
      return new String[0];
   }

   /*****************************************************/
   /* Method:   supportsExecuteWithInputAndOutputRecord */
   /* Purpose:  Returns whether or not the methods      */
   /*           Interaction.execute(InteractionSpec,    */
   /*           Record, Record) are supported by the    */
   /* resource adapter for EIS interactions.            */
   /*****************************************************/

   public boolean supportsExecuteWithInputAndOutputRecord() {
      // This is consistent with the empty InteractionSpec list: neither execute form is offered,
      // with or without an output record.
      return false;
   }

   /*****************************************************/
   /* Method:   supportsExecuteWithInputRecordOnly      */
   /* Purpose:  Returns whether or not the method       */
   /* Interaction.execute(InteractionSpec, Record) is   */
   /* supported by the resource adapter for EIS         */
   /* interactions.                                     */
   /*****************************************************/

   public boolean supportsExecuteWithInputRecordOnly() {
      return false;
   }

   /*****************************************************/
   /* Method:   supportsLocalTransactionDemarcation      */
   /* Purpose:  Returns whether or not the resource     */
   /* adapter supports local transaction demarcation.   */
   /*****************************************************/

   public boolean supportsLocalTransactionDemarcation() {
      // Local transaction demarcation is not offered either. Every capability query here answers
      // with a constant.
      return false;
   }

   /****************************************************/
   /* Method:   logTrace                               */
   /* Purpose   Calls the ManagedConnectionFactoryImpl */
   /* logTrace method if we have a                     */
   /* ManagedConnectionFactoryImpl object.             */
   /****************************************************/

   private final void logTrace(String msg) { 
      // The constructor accepts null, so when there is no factory, tracing is skipped without
      // error.
      if (mcf_ != null) {
         mcf_.logTrace(msg);
      }
   }

   /****************************************************/
   /* Method:   ResourceAdapterMetaDataImpl Constructor*/
   /* Purpose:  Stores the source                      */
   /* ManagedConnectionFactoryImpl object.             */
   /****************************************************/

   ResourceAdapterMetaDataImpl(ManagedConnectionFactoryImpl mcf) {
      // The reference is stored as given. In this class the factory is used only for tracing.
      mcf_ = mcf;
   }
}
