/*
 * Builds a single BadgeHub integration controller device from creation-template parameters. The
 * nested factory creates this template data, and generateData accepts only the BadgeHub
 * integration type before handing off to generateData_Controller. That method checks the license,
 * applies the template parameters, and fills in the platform, parent, node and account. It then
 * derives the external ID from the client secret and makes the name unique before returning the
 * controller in a result.
 */
package z9.platform.badgehub

import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.drivers.badgehub.BadgeHubDefs
import z9.license.LicenseFacade
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.util.Logging
import z9.webserver.BadRequestException

/**
 * One logger, named after this class, is shared by every instance in this file.
 */
private val logger = LogManager.getLogger(
  DevCreationTemplateData_BADGEHUB::class.java
)

class DevCreationTemplateData_BADGEHUB(
  nodeId: Long?,
  language: String?,
  devCreationTemplateParams: DevCreationTemplateParams,
  private val dataLayouts: List<DataLayout>,
)  : DevCreationTemplateData(
  nodeId, language, devCreationTemplateParams
) {
  // Only creates objects; it is the entry point that builds this template data for a node,
  // language and parameter set.
  class Factory : DevCreationTemplateDataFactory {
    override fun createDevCreationTemplateParams(
      type: DevCreationTemplateType
    ): DevCreationTemplateParams {
      return DevCreationTemplateParams(type)
    }

    override fun createTemplateData(
      nodeId: Long,
      language: String,
      devCreationTemplateParams: DevCreationTemplateParams,
      dataLayouts: List<DataLayout>
    ): DevCreationTemplateData {
      return DevCreationTemplateData_BADGEHUB(
        nodeId,
        language,
        devCreationTemplateParams,
        dataLayouts
      )
    }
  }

  override fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
    // Enum constants are singletons, so the identity check is enough. Any other type, including a
    // null parameter object, ends in IllegalArgumentException.
    return if (devCreationTemplateParams?.type === DevCreationTemplateType.IO_CONTROLLER_BADGEHUB_INTEGRATION)
      generateData_Controller(session, node, parentDev, account)
    else
      throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${devCreationTemplateParams?.type}")
  }

  private fun generateData_Controller(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
    // The license check runs before any Dev object is created, so nothing is built for an account
    // that fails it.
    LicenseFacade.verifyDevPlatform(DevPlatform.BADGEHUB, account)

    val result = ArrayList<Dev>()
    val namer = DevNamer(session)
    val controller = Controller()

    // The double-bang assumes a fresh Controller always has a devConfig. If it did not, this line
    // would throw NullPointerException.
    controller.devConfig!!.devCreationTemplateType = devCreationTemplateParams?.type

    // set "direct" template param values
    devCreationTemplateParams?.applyTo(controller, session)

    // set context-dependent values
    controller.devMod = DevMod.IO_CONTROLLER_BADGEHUB_INTEGRATION
    controller.devPlatform = DevPlatform.BADGEHUB
    controller.enabled = true
    // A name set by applyTo is kept. Only a missing name is filled in by the namer.
    if (controller.name == null) {
      namer.setSimpleName(controller)
    }
    controller.physicalParent = parentDev
    controller.node = node
    controller.account = account

    // controller secret ...
    val secret = controller.controllerConfig?.password
    // A null secret and a blank one get different messages. For example, "   " is not null but is
    // blank, so it hits the second branch.
    if (secret == null) {
      throw BadRequestException("Password (Client Secret) is required for BadgeHub integration")
    } else if (secret.isBlank()) {
      throw BadRequestException("Password (Client Secret) cannot be blank for BadgeHub integration")
    } else {
      // hash secret to external ID
      controller.externalId = BadgeHubDefs.hashAccountSecretToExternalId(secret)

      // ensure the device name is unique
      UniqueNameHelper.ensureNameUnique_Dev(controller, session)

      // log the hashing result
      if (BadgeHubDefs.DEBUG_BADGEHUB_ACCOUNT_SECRET_HASHING) {
        logger.info("${Logging.logPrefix(controller)}hashed ${secret} to ${controller.externalId} for ${Logging.toRefString(controller)}")
      } else {
        logger.info("${Logging.logPrefix(controller)}hashed ******** to ${controller.externalId} for ${Logging.toRefString(controller)}")
      }
    }

    // done preparing controller
    result.add(controller)

    // On success the result list holds exactly one element, the controller.
    return DevCreationTemplateDataResult(result)
  }
}
