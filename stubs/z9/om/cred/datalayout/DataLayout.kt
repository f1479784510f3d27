// Stands in for the host server's card data layout (only its type is used).
package z9.om.cred.datalayout

class DataLayout
